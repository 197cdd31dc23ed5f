// Stand-in for the ad network, which cannot be reached here: an interstitial request is logged
// (tag "AdNetwork") and nothing is loaded or shown.
package com.seltavik.ed.ads;

import android.content.Context;
import android.util.Log;

public class AdNetwork {

    public static void requestInterstitial(Context context) {
        Log.i("AdNetwork", "interstitial requested by " + context.getClass().getSimpleName() + ": no ad loaded");
    }
}
