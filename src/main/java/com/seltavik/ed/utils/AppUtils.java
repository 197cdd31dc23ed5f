/*
 * Static helpers shared across the app. They provide a process-wide application context for the
 * content database, name capitalisation, and the premium check, which can open the purchase
 * screen. They also cover network checks with an optional toast, plus the notification icon and
 * analytics tracker. Only initContext writes state, and getContext returns null until it has run.
 */
package com.seltavik.ed.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.seltavik.ed.activity.PremiumActivity;
import com.seltavik.ed.analytics.AnalyticsTracker;
import com.seltavik.ed.artandhistorical.R;

public class AppUtils {
    private static Context context;

    public static void initContext(Context _context) {
        // The application context is kept rather than the one passed in, so this static field
        // never holds an activity and stays valid across screens.
        context = _context.getApplicationContext();
    }

    // the application context given to initContext, for the content database
    public static Context getContext() {
        return context;
    }

    public static int getNotificationIcon() {
        return R.drawable.logo;
    }

    /**
     * Capitalises the first letter of each word: "heritage routes" becomes "Heritage Routes".
     */
    public static String formatName(String name) {
        // A null name throws NullPointerException here, and an empty name returns empty. Only the
        // first character and characters right after a space change, so "new  york" becomes "New
        // York" and capitals already present stay.
        StringBuilder formatted = new StringBuilder(name);
        for (int i = 0; i < formatted.length(); i++) {
            if (i == 0 || formatted.charAt(i - 1) == ' ') {
                formatted.setCharAt(i, Character.toUpperCase(formatted.charAt(i)));
            }
        }
        return formatted.toString();
    }

    /**
     * True for a user with the all-content premium flag. Otherwise, with openPremium, the premium
     * screen opens with the given extras.
     */
    public static boolean isAccessAllowed(Context context, boolean openPremium, Bundle extras) {
        SharedPreferences prefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // The flag is read from the private "myPref" preferences; a missing key counts as not
        // premium.
        if (prefs.getBoolean("is_premium_all", false)) {
            return true;
        }
        if (openPremium) {
            Intent intent = new Intent(context, PremiumActivity.class);
            if (extras != null) {
                intent.putExtras(extras);
            }
            context.startActivity(intent);
        }
        // False is returned even when the premium screen was opened, so callers stop here either
        // way.
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean checkNetworkConnection(Context context, boolean showToast, String message) {
        boolean available = isNetworkAvailable(context);
        if (!available && showToast) {
            showToast(context, message, Toast.LENGTH_SHORT);
        }
        return available;
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static AnalyticsTracker getAnalytics(Context context) {
        return AnalyticsTracker.getInstance();
    }
}
