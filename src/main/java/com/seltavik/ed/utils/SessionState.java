package com.seltavik.ed.utils;

/**
 * Process-wide values shared between screens, lost when the process ends.
 */
public class SessionState {
    // folder of the downloaded content, ending in "/" (set by CheckSDCard)
    public static String basePath;
    public static boolean refreshAfterPurchase;
}
