package com.seltavik.ed.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.seltavik.ed.notificationWod.WordOfTheDayScheduler;
import com.seltavik.ed.utils.AppUtils;
import com.seltavik.ed.utils.SessionState;

import java.io.File;

/**
 * The launcher: picks the content folder, schedules the word of the day and opens the search
 * screen, or, for a tapped word-of-the-day notification, the detail screen of its term.
 */
public class CheckSDCard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The external app folder is used only while storage is mounted. getExternalFilesDir can
        // still return null, and then the internal files folder is used.
        File contentDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? getExternalFilesDir(null) : null;
        // basePath always ends in "/", so a file name can be appended to it directly.
        SessionState.basePath = (contentDir != null ? contentDir : getFilesDir()).getAbsolutePath() + "/";
        // This must come before any SearchRepository use, because the repository takes its context
        // from AppUtils.getContext.
        AppUtils.initContext(this);
        new WordOfTheDayScheduler(this).startScheduling();

        Bundle extras = getIntent().getExtras();
        Intent intent = new Intent(this, GlobalSearchNew.class);
        if (extras != null && extras.getBoolean("intent_from_termofday", false)) {
            System.out.println("CheckSDCard : term of the day : " + extras.getString("term_name"));
            intent = new Intent(this, detailScreen(extras.getString("detail_view_type")));
            // The notification's extras go along, so the detail screen reads term_name and catName
            // from them.
            intent.putExtras(extras);
        }
        startActivity(intent);
        // Finished so that Back from the next screen does not land on the launcher.
        finish();
    }

    // the detail screen of a view type, as the search screen opens it
    private Class<?> detailScreen(String viewType) {
        if ("list_view".equalsIgnoreCase(viewType)) {
            return ListViewDetailActivity.class;
        } else if ("food_view".equalsIgnoreCase(viewType)) {
            return RecipeDetailViewActivity.class;
        } else if ("route_view".equalsIgnoreCase(viewType)) {
            return RouteDetailViewActivity.class;
        }
        // Any other view type, null included, opens the place screen.
        return MapViewDetailActivityNew.class;
    }
}
