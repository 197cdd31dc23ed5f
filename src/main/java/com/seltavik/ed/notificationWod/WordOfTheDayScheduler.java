/*
 * Schedules daily word-of-the-day work as a chain of one-time WorkManager requests tagged
 * notification_wod. startScheduling decides whether this is the first run. scheduleWork then
 * replaces any pending tagged request with one delayed until the configured time of day, or by
 * roughly 24 hours. Its state lives in the myPref shared preferences: the first-run flag, the
 * alternating offset counter, the enable switch, and the stored hour and minute.
 */
package com.seltavik.ed.notificationWod;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.seltavik.ed.utils.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class WordOfTheDayScheduler {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * True only on the call that finds wod_call_for_first_time unset or true; that call aligns the
     * first run with the configured time.
     */
    private boolean callFirstTime = false;
    /**
     * 1440 minutes is one day, or 86,400,000 ms.
     */
    private static final long REPEAT_INTERVAL_IN_MINUTES = 1440;

    private String workTag = "notification_wod";
    private Context context;

    public WordOfTheDayScheduler(Context _context) {
        this.context = _context;
        prefs = _context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        AppUtils.initContext(_context != null ? _context.getApplicationContext() : this.context);
    }

    // alternates between +5 and -5 seconds on each call
    private int nextRepeatOffset() {
        // The counter starts at 0. The first call stores 1 and returns -5; the second stores 2 and
        // returns +5.
        int currentOffset = prefs.getInt("notification_rod_repeat_counter", 0);
        currentOffset++;
        prefsEditor.putInt("notification_rod_repeat_counter", currentOffset).apply();
        return  (currentOffset % 2 == 0)? 5 : -5;
    }

    private long computeRepeatDuration() {
        // Example: 86,400,000 + (-5 × 1000) gives 86,395,000 ms on the first call and 86,405,000
        // ms on the next.
        return ((REPEAT_INTERVAL_IN_MINUTES * 60 * 1000L) + (nextRepeatOffset() * 1000L));
    }

    private void scheduleWork() {

        WorkManager workManager = WorkManager.getInstance();
        // Cancelling by tag before enqueuing lets the new request replace any pending one from an
        // earlier call.
        workManager.cancelAllWorkByTag(workTag);

        // computed once: each computeRepeatDuration call moves the alternating offset on
        long repeatDuration = computeRepeatDuration();
        System.out.println("Historial : Notification Check : schedule work manager : callFirstTime : " + callFirstTime);
        System.out.println("Historial : Notification Check : schedule work manager : timeDifference : " + timeUntilNotification());
        System.out.println("Historial : Notification Check : schedule work manager : repeatDuration : " + repeatDuration);

        // With notifications switched off, the old work is still cancelled but nothing new is
        // queued, which ends the chain.
        if (prefs.getBoolean("show_term_of_the_day_notification", true)) {

            WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> notificationWork = new OneTimeWorkRequest.Builder(WordOfTheDayWorkManager.class)
                    .setInitialDelay(callFirstTime ? timeUntilNotification() : repeatDuration, TimeUnit.MILLISECONDS)
                    .addTag(workTag);

            workManager.enqueue(notificationWork.build());
        }
    }

    private long timeUntilNotification() {

        Calendar today = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));
        // Defaults to 07:00 when no time is stored.
        today.set(Calendar.HOUR_OF_DAY, prefs.getInt("wod_set_time_in_hours", 7));
        today.set(Calendar.MINUTE, prefs.getInt("wod_set_time_in_min", 0));
        today.set(Calendar.SECOND, 0);

        // A time already past today moves to tomorrow. At 09:30 with the default 07:00, the target
        // becomes tomorrow at 07:00, about 21.5 hours away.
        if (System.currentTimeMillis() > (today.getTimeInMillis())) {
            today.add(Calendar.DATE, 1);
        }
        long timeDifference = today.getTimeInMillis() - System.currentTimeMillis();
        System.out.println("Date: " + today.getTime() + " -- " + today.getTimeInMillis() + "--" + System.currentTimeMillis() + " diff " + timeDifference);

        return timeDifference;
    }

    public void startScheduling() {

        // The flag is written false at once, so every later call, including those from
        // WordOfTheDayWorkManager, uses the repeat duration.
        if (prefs.getBoolean("wod_call_for_first_time", true)) {
            callFirstTime = true;
            prefsEditor.putBoolean("wod_call_for_first_time", false);
            prefsEditor.apply();
        }

        System.out.println("Historial : Notification Check : setStartOrCancelAlarm");
        scheduleWork();

    }


}
