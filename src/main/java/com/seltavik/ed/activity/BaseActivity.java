package com.seltavik.ed.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.seltavik.ed.ads.AdNetwork;

/**
 * Base of the content screens. Subclasses set the screen flags before calling initBaseViews.
 */
public class BaseActivity extends AppCompatActivity {
    // the activity created last
    public static Context activityContext;

    protected boolean isLaunchScreen;
    protected boolean isHomeScreen;
    protected boolean searchEnabled;
    protected boolean shareEnabled;
    protected boolean menuEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so activityContext points to this activity from its creation
        // on.
        activityContext = this;
    }

    /**
     * Makes the toolbar the action bar; with showBack it shows the up arrow, which goes back.
     */
    public void setToolbar(boolean showBack, Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the bar only after setSupportActionBar, so setToolbar must
        // run before setToolbarTitle and initBaseViews.
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation click goes back even when showBack is false.
                onBackPressed();
            }
        });
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    // the up arrow shows everywhere but on the launch and home screens
    public void initBaseViews() {
        // This replaces the showBack given to setToolbar, so set isHomeScreen and isLaunchScreen
        // first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isHomeScreen && !isLaunchScreen);
    }

    public void requestNewAd() {
        AdNetwork.requestInterstitial(this);
    }
}
