package com.seltavik.ed.activity;

/**
 * The detail screen of a route, shown as the place screen shows its term.
 */
public class RouteDetailViewActivity extends MapViewDetailActivityNew {
}
