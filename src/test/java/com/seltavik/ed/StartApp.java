/*
 * Starts the app as the launcher would under Robolectric, builds the search screen from the intent
 * the launcher starts, waits for its background work, and prints the screen's name, toolbar title,
 * category choices and visible rows to standard output. Nothing is asserted; the output is the
 * result.
 */
package com.seltavik.ed;

import android.content.Intent;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.activity.GlobalSearchNew;
import com.seltavik.ed.artandhistorical.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not part of the test suite): starts the app from its launcher under
 * Robolectric and prints the search screen that opens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // WorkManager is set up before the launch because starting the app queues work through it,
        // as WordOfTheDayTest checks.
        AppTestSupport.initHost();
        // Robolectric does not start the next activity itself; launch only returns the intent that
        // the launcher asked to start.
        Intent next = AppTestSupport.launch(AppTestSupport.launcherIntent());
        // Building the screen from that intent keeps the extras the launcher put on it.
        GlobalSearchNew search = Robolectric.buildActivity(GlobalSearchNew.class, next).setup().get();
        // The rows are filled by background tasks, so they are read only after those tasks are
        // done and their results have been posted.
        AppTestSupport.settle();

        StringBuilder screen = new StringBuilder("\n===== " + search.getString(R.string.app_name) + " =====\n");
        screen.append("Screen:   ").append(next.getComponent().getShortClassName()).append('\n');
        screen.append("Toolbar:  ").append(search.getSupportActionBar().getTitle()).append('\n');
        Spinner categories = search.findViewById(R.id.categorySpinner);
        screen.append("Category:");
        for (int i = 0; i < categories.getCount(); i++) {
            screen.append(" [").append(categories.getItemAtPosition(i)).append(']');
        }
        screen.append('\n').append("Rows:\n");
        // rows lays the list out 10000 px tall first, so every row has a bound view to read.
        for (String row : AppTestSupport.rows(search.findViewById(R.id.recyclerView))) {
            screen.append("  ").append(row).append('\n');
        }
        System.out.println(screen);
    }
}
