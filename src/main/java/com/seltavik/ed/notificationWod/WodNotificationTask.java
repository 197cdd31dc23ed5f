/*
 * Fetches the word-of-the-day entry on the AsyncTask worker thread, then loads an icon and posts a
 * notification on the main thread; the notification opens CheckSDCard with the entry's details.
 * doInBackground runs the lookup with the same retry schedule as WodGenerateNotificationService
 * and hands its result to onPostExecute. onPostExecute resolves the large icon from a local file
 * or a download and passes both to showNotification. The context given to the constructor is used
 * by every later step. Notifications use id 100 and share their channel id with
 * WodGenerateNotificationService.
 */
package com.seltavik.ed.notificationWod;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.seltavik.ed.activity.CheckSDCard;
import com.seltavik.ed.artandhistorical.R;
import com.seltavik.ed.data.SearchRepository;
import com.seltavik.ed.utils.AppUtils;
import com.seltavik.ed.utils.SessionState;
import com.seltavik.ed.model.SearchResult;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WodNotificationTask extends AsyncTask<Void, SearchResult, SearchResult> {

    /**
     * Set once in the constructor; WordOfTheDayWorkManager passes in its worker context.
     */
    private Context context;

    public WodNotificationTask(Context _context) {
        context = _context;
        // Hands AppUtils the application context rather than the caller's; a null context is
        // passed through as null.
        AppUtils.initContext(_context != null ? _context.getApplicationContext() : _context);
    }

    @Override
    protected SearchResult doInBackground(Void... voids) {
        SearchResult entity = null;
        System.out.println("notification WodGenerateNotification");
        try {
            System.out.println("Historial : Notification Check : WODGENERATE");
            // Runs on the AsyncTask worker thread, so a slow repository lookup blocks only that
            // thread.
            entity = SearchRepository.getInstance().getWordOfTheDay(context, null);
        } catch (Exception e) {
            System.out.println("Historial : Notification Check : WODGENERATE : Exception : " + e);
            e.printStackTrace();
        }

        if (entity == null) {
            // Same schedule as the service: one first lookup plus up to eight retries, with i = 6
            // and 7 limited to places. The loop stops at the first non-null entry.
            for (int i = 0; i <= 7; i++) {

                // the last two attempts are restricted to the "places" category
                String cat = null;
                if ((7 - i) < 2) {
                    cat = "places";

                }

                try {
                    entity = SearchRepository.getInstance().getWordOfTheDay(context, cat);
                    System.out.println("Historial : Notification Check : WODGENERATE");
                } catch (Exception e) {
                    System.out.println("Historial : Notification Check : WODGENERATE : Exception : " + e);
                    e.printStackTrace();
                }
                if (entity != null) {
                    System.out.println("No. of attempt for WOD data: " + (i + 1));
                    break;
                }
            }
        }
        // Can still be null after all nine attempts; onPostExecute and showNotification both reach
        // their empty-entry path in that case.
        return entity;
    }


    private void showNotification(Context context, SearchResult entity, Bitmap notificationIcon) {
        System.out.println("Historial : Notification Check : WODGENERATE : Exception : generate()");
        // A null entity or a term id of 0 produces only log lines.
        if (entity != null && entity.getTermId() != 0) {
            System.out.println("Historial : Notification Check : WODGENERATE : Exception : generate() : Not null");
            Intent intent = new Intent().setClass(context, CheckSDCard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            System.out.println("WOD word:- " + entity.getTermName() + " & msg:- " + entity.getMessage());
            intent.putExtra("term_name", entity.getTermName());
            intent.putExtra("term_id", entity.getTermId());
            intent.putExtra("table_name", entity.getTableName());
            intent.putExtra("catName", entity.getCategoryName());
            intent.putExtra("selected_subcat", entity.getCategoryName());
            intent.putExtra("detail_view_type", entity.getDetailViewType());
            intent.putExtra("intent_from_termofday", true);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
            // pending intent with these ones.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 the channel gets the default notification sound and a vibration pattern
            // of 0 ms wait, 1000 ms buzz, 500 ms pause and 1000 ms buzz. If
            // WodGenerateNotificationService has already created a channel with this id, Android
            // keeps that channel's existing sound and vibration settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("Travel local notification", "Art & Historical Spots Daily Notification", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Make your travel worth remembering by discovering something exotic!");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.title_bg));
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationChannel.setSound(notificationSound, null);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Travel local notification");

            notificationBuilder.setContentIntent(pIntent);
            notificationBuilder.setSmallIcon(AppUtils.getNotificationIcon());
            notificationBuilder.setTicker("Art & Historical Spots");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.title_bg));
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(entity.getMessage());
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setContentTitle(entity.getTitle());
            notificationBuilder.setContentText(entity.getMessage());
            // A null icon falls back to the app logo resource; this covers a missing entry, a
            // failed download or an undecodable file.
            if (notificationIcon != null) {
                notificationBuilder.setLargeIcon(notificationIcon);
            } else {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
            }
            // Id 100 differs from the service's id 1, so notifications from the two paths can be
            // shown side by side.
            notificationManager.notify(100, notificationBuilder.build());

        } else {
            System.out.println("Historial : Notification Check : WODGENERATE : Exception : generate() : Null Entity");
            System.out.println("WOD word:- word empty ");
        }
    }

    /**
     * Runs on the main thread. If entity is null, getImageName throws; the catch leaves the icon
     * null, and showNotification then only logs the empty case.
     */
    @Override
    protected void onPostExecute(SearchResult entity) {
        super.onPostExecute(entity);
        Bitmap notificationIcon = null;
        try {
            // Uses the category folder under SessionState.basePath with the same file name as the
            // remote copy.
            File localImageFile = new File(SessionState.basePath + "category/" + entity.getImageName());

            if(localImageFile.exists()) {
                notificationIcon = BitmapFactory.decodeFile(localImageFile.getAbsolutePath());
            }

            // Covers both a missing local file and one that could not be decoded.
            if(notificationIcon == null){
                notificationIcon = downloadBitmap(("https://images.example/wod/" + entity.getImageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        showNotification(context, entity, notificationIcon);
    }

    // Downloads on a separate thread and waits for it to end
    private Bitmap downloadBitmap(final String url) {
        // Single-element arrays let the anonymous Runnable write results into locals that must
        // stay effectively final.
        final Bitmap[] bitmap = {null};
        final InputStream[] is = new InputStream[1];
        // Android throws NetworkOnMainThreadException for network calls on the main thread, so the
        // connection is opened on a new thread. join still makes the caller wait for the bitmap.
        Thread bitmapDownloader = new Thread(new Runnable() {
            @Override
            public void run() {
                URL u = null;
                try {
                    u = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.setDoInput(true);
                try {
                    conn.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    is[0] = conn.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bitmap[0] = BitmapFactory.decodeStream(is[0]);
                // disconnecting also closes the input stream
                conn.disconnect();
            }
        });
        bitmapDownloader.start();
        try {
            // An interrupt ends the wait early, and bitmap[0] is returned as it stands, possibly
            // still null.
            bitmapDownloader.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bitmap[0];
    }
}
