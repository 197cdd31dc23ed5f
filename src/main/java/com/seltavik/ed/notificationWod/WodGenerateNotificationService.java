/*
 * Fetches a word-of-the-day entry from SearchRepository in a background job and posts it as a
 * notification that opens CheckSDCard with that entry's details. onHandleWork calls
 * showWordOfTheDay, which retries the lookup, creates the channel, builds the notification and
 * picks a large icon: a local file first, then a download through downloadBitmap, then the app
 * logo. The channel id and texts match those in WodNotificationTask, but this class posts with
 * notification id 1 rather than 100, so the two notifications do not replace each other.
 */
package com.seltavik.ed.notificationWod;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.JobIntentService;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WodGenerateNotificationService extends JobIntentService {

    /**
     * Assigned in onHandleWork only after the notification has been handled; no code in this class
     * reads from it.
     */
    private SharedPreferences prefs;

    /**
     * Everything here runs on the calling thread, including the image download. onHandleWork calls
     * it on JobIntentService's background thread, which keeps the network call off the main
     * thread.
     */
    private void showWordOfTheDay(Context context) {
        SearchResult entity = null;
        try {
            // A lookup that throws or returns nothing leaves entity null, so control falls through
            // to the retries. This first lookup passes a null category.
            entity = SearchRepository.getInstance().getWordOfTheDay(context, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (entity == null) {
            // i runs from 0 to 7, giving up to eight retries, so the lookup runs at most nine
            // times in all. Only i = 6 and i = 7 make 7 - i smaller than 2.
            for (int i = 0; i <= 7; i++) {

                // the last two attempts are restricted to the "places" category
                String cat = null;
                if ((7 - i) < 2) {
                    cat = "places";

                }

                try {
                    entity = SearchRepository.getInstance().getWordOfTheDay(context, cat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (entity != null) {
                    // The logged count covers only the retries, not the first lookup.
                    System.out.println("No. of attempt for WOD data: " + (i + 1));
                    break;
                }
            }
        }
        // A term id of 0 is handled like a missing entry, so nothing is posted.
        if (entity != null && entity.getTermId() != 0) {
            Intent intent = new Intent().setClass(context, CheckSDCard.class);
            // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP closes any
            // activities above an existing CheckSDCard in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            System.out.println("WOD word:- " + entity.getTermName() + " & msg:- " + entity.getMessage());
            intent.putExtra("term_name", entity.getTermName());
            intent.putExtra("term_id", entity.getTermId());
            intent.putExtra("table_name", entity.getTableName());
            intent.putExtra("catName", entity.getCategoryName());
            // catName and selected_subcat both receive the category name.
            intent.putExtra("selected_subcat", entity.getCategoryName());
            intent.putExtra("detail_view_type", entity.getDetailViewType());
            intent.putExtra("intent_from_termofday", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent
            // keeps its identity but takes on these new extras.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26; on older versions NotificationCompat ignores the
            // channel id passed to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("Travel local notification", "Art & Historical Spots Daily Notification", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Make your travel worth remembering by discovering something exotic!");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.title_bg));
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
            Bitmap notificationIcon = null;
            // Looks in the category folder under SessionState.basePath, using the same file name
            // that the remote URL uses.
            File localImageFile = new File(SessionState.basePath + "category/" + entity.getImageName());

            if(localImageFile.exists()) {
                notificationIcon = BitmapFactory.decodeFile(localImageFile.getAbsolutePath());
            }

            // Covers both a missing file and a file that BitmapFactory could not decode.
            if(notificationIcon == null) {
                notificationIcon = downloadBitmap(("https://images.example/wod/" + entity.getImageName()));
            }

            if (notificationIcon != null) {
                notificationBuilder.setLargeIcon(notificationIcon);
            } else {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
            }
            // Id 1 means each new entry replaces the previous notification posted by this service.
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            System.out.println("WOD word:- word empty ");

        }
    }

    /**
     * Returns null when the URL is malformed, the connection or read throws, or the response is
     * not a decodable image. The connection is wrapped by FirebasePerfUrlConnection so the request
     * is instrumented by Firebase Performance.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;

        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)  FirebasePerfUrlConnection.instrument(u.openConnection());
            conn.setDoInput(true);
            conn.connect();

            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            // disconnecting also closes the input stream
            conn.disconnect();

        } catch(MalformedURLException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();

        }

        return bitmap;
    }


    @Override
    protected void onHandleWork(Intent intent) {
        showWordOfTheDay(this);
        prefs = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        prefs.edit();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("WodGenerateNotificationService stopped");
    }



}
