package com.seltavik.ed.activity;

/**
 * The detail screen of a recipe, shown as the place screen shows its term.
 */
public class RecipeDetailViewActivity extends MapViewDetailActivityNew {
}
