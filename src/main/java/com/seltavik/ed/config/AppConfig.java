package com.seltavik.ed.config;

/**
 * Build-wide switches read at run time. Both start false.
 */
public class AppConfig {
    // not final: the map-only build of the app sets mapOnly
    public static boolean mapOnly = false, isArtMaster = false;
}
