package com.seltavik.ed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.seltavik.ed.activity.CheckSDCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part that Robolectric leaves out (WorkManager's start-up), and waiting for the app's
 * background work to reach the screen.
 */
public class AppTestSupport {

    /**
     * Must run before anything asks WorkManager for its instance, such as the launcher queueing
     * work; the synchronous executor runs queued work on the calling thread.
     */
    public static Application initHost() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return app;
    }

    /** Starts the launcher as Android would and returns the intent that it starts next. */
    public static Intent launch(Intent intent) {
        // Robolectric only records the next started activity, so callers build that screen
        // themselves.
        Activity launcher = Robolectric.buildActivity(CheckSDCard.class, intent).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CheckSDCard.class);
    }

    /** Runs the main looper, delayed posts included, until the app's background tasks are done. */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At least 30 rounds (3 s of looper time) so delayed posts run, then on while an AsyncTask
        // thread is busy, up to 1000 rounds.
        for (int i = 0; i < 30 || (tasks.getActiveCount() > 0 && i < 1000); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // idleFor moves only the virtual clock; this gives pool threads real time to
                // finish and post.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text of each row that the list shows, after laying it out tall enough for all. */
    public static List<String> rows(RecyclerView list) {
        // Taller than all rows so every row becomes a child; otherwise only the visible ones are
        // counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return rows;
    }
}
