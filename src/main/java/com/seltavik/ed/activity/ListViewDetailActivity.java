package com.seltavik.ed.activity;

/**
 * The detail screen of a list entry (an artist, a word), shown as the place screen shows its term.
 */
public class ListViewDetailActivity extends MapViewDetailActivityNew {
}
