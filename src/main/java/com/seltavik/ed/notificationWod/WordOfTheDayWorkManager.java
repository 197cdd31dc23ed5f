/*
 * Runs as the WorkManager job queued by WordOfTheDayScheduler. When the notification setting is
 * on, it starts WodNotificationTask and then schedules the next one-time request, which keeps the
 * daily chain going.
 */
package com.seltavik.ed.notificationWod;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WordOfTheDayWorkManager extends Worker {

    private SharedPreferences prefs;
    private Context context;

    public WordOfTheDayWorkManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        prefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    @Override
    public ListenableWorker.Result doWork() {

        //Returns true if the user has enabled  notifications
        if (prefs.getBoolean("show_term_of_the_day_notification", true)) {
            System.out.println("call work manager.");
            System.out.println("Historial : Notification Check : ");
            try {
                // execute only starts the task, so doWork returns before the lookup and the
                // notification finish.
                new WodNotificationTask(context).execute();
                new WordOfTheDayScheduler(context).startScheduling();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Success is returned even when starting the task or rescheduling threw, so WorkManager
        // does not retry this run.
        return Result.success();
    }
}
