/*
 * Tests the daily term notification. Starting the app queues a WorkManager request tagged
 * notification_wod, delayed until the set time. Running that request posts the term with its
 * image, and tapping the notification opens the term's screen through the launcher. The tests also
 * cover the service fallback, the image download, and the retries when no term is found. The
 * SynchronousExecutor set by initHost and the test driver let a test fire a request's delay at
 * once and see its result straight away.
 */
package com.seltavik.ed.notificationWod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.seltavik.ed.AppTestSupport;
import com.seltavik.ed.activity.CheckSDCard;
import com.seltavik.ed.activity.RecipeDetailViewActivity;
import com.seltavik.ed.data.SearchRepository;
import com.seltavik.ed.model.SearchResult;
import com.seltavik.ed.utils.SessionState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = AppTestSupport.initHost();
        prefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<WorkInfo> queued() throws Exception {
        List<WorkInfo> queued = new ArrayList<>();
        // Finished requests stay listed under the tag, so only ENQUEUED ones are counted.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("notification_wod").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) queued.add(info);
        }
        return queued;
    }

    /** The delay of the one request that starting the app leaves queued. */
    private long startAppAndGetDelay() throws Exception {
        AppTestSupport.launch(AppTestSupport.launcherIntent());
        // A further launch still leaves one queued request, so starting the app does not add a
        // second.
        assertEquals(1, queued().size());
        return queued().get(0).getInitialDelayMillis();
    }

    private static Bitmap largeIcon(Notification notification) {
        return notification.getLargeIcon().getBitmap();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Images of a chosen size let a test tell which one became the icon by its width.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void startingTheAppSchedulesOneRequestAtTheSetTimeThenDailyAlternating() throws Exception {
        long first = startAppAndGetDelay();
        // The first delay runs to the next set time, so it is within one day.
        assertTrue(first > 0 && first <= DAY);
        long second = startAppAndGetDelay();
        long third = startAppAndGetDelay();
        // The later delays differ from a day by 5000 ms with alternating signs, e.g. DAY + 5000
        // and then DAY − 5000.
        assertEquals(5000, Math.abs(second - DAY));
        assertEquals("the offset alternates", -(second - DAY), third - DAY);

        // With notifications switched off, firing the delay runs the worker at once; it succeeds
        // but queues no next request.
        prefs.edit().putBoolean("show_term_of_the_day_notification", false).apply();
        WorkInfo request = queued().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(request.getId());
        assertEquals("a run with notifications off still ends well", WorkInfo.State.SUCCEEDED,
                WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
        assertEquals(0, queued().size());
        // Starting the app with the setting off queues nothing either.
        AppTestSupport.launch(AppTestSupport.launcherIntent());
        assertEquals(0, queued().size());
    }

    @Test
    public void theFirstDelayRunsUntilTheNextSetTime() throws Exception {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        // Seconds are not stored, so the delay is 5 minutes minus the current seconds: at 10:00:40
        // with 10:05 set it is 4 min 20 s; the 3-minute bound leaves slack.
        prefs.edit().putInt("wod_set_time_in_hours", soon.get(Calendar.HOUR_OF_DAY))
                .putInt("wod_set_time_in_min", soon.get(Calendar.MINUTE)).apply();
        long delay = startAppAndGetDelay();
        assertTrue(delay > TimeUnit.MINUTES.toMillis(3) && delay <= TimeUnit.MINUTES.toMillis(5));

        prefs.edit().clear().apply();
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -5);
        // A set time 5 minutes in the past moves to the next day, leaving a day minus about 5 to 6
        // minutes; the 4- and 7-minute bounds leave slack.
        prefs.edit().putInt("wod_set_time_in_hours", passed.get(Calendar.HOUR_OF_DAY))
                .putInt("wod_set_time_in_min", passed.get(Calendar.MINUTE)).apply();
        delay = startAppAndGetDelay();
        assertTrue("tomorrow", delay > DAY - TimeUnit.MINUTES.toMillis(7) && delay <= DAY - TimeUnit.MINUTES.toMillis(4));
    }

    @Test
    public void theWorkerPostsTheTermWithItsImageAndATapOpensItsDetailScreen() throws Exception {
        startAppAndGetDelay();
        File images = new File(SessionState.basePath + "category/");
        // Writes a 20×10 PNG under each term's image name, so the worker finds a file for any term
        // it picks.
        images.mkdirs();
        SearchRepository content = SearchRepository.getInstance();
        for (SearchResult term : content.searchByCategory("", "All", "All", false, content.getAllCategories(), null)) {
            try (FileOutputStream out = new FileOutputStream(new File(images, term.getTermImage()))) {
                out.write(png(20, 10));
            }
        }
        WorkInfo request = queued().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(request.getId());
        // Firing the delay starts the worker; settling waits for its background task to post the
        // notification.
        AppTestSupport.settle();

        // Running the request queues the next one.
        assertEquals("the next request is queued", 1, queued().size());
        Notification posted = shadowOf(notifications).getNotification(100);
        String title = posted.extras.getString(Notification.EXTRA_TITLE);
        // The title used as a prefix query finds the term itself first, as the next assertion
        // confirms.
        SearchResult term = content.searchByCategory(title, "All", "All", false, content.getAllCategories(), null).get(0);
        assertEquals(title, term.getTermName());
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).length() > 0);
        // Width 20 shows the icon came from the file written above, not from the logo.
        assertEquals(20, largeIcon(posted).getWidth());

        // The tap goes to the launcher, which turns it into the detail intent with the term's
        // name, id and table.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CheckSDCard.class.getName(), tap.getComponent().getClassName());
        Intent detail = AppTestSupport.launch(tap);
        assertEquals(title, detail.getStringExtra("term_name"));
        assertEquals(term.getTermId(), detail.getIntExtra("term_id", 0));
        assertEquals(term.getTableName(), detail.getStringExtra("table_name"));
    }

    @Test
    public void aTappedFoodTermOpensTheRecipeScreen() {
        // These extras mark a notification tap for a food term, which the launcher sends to the
        // recipe screen.
        Intent tap = new Intent(app, CheckSDCard.class).putExtra("intent_from_termofday", true)
                .putExtra("detail_view_type", "food_view").putExtra("term_name", "Honey Biscuits");
        Intent detail = AppTestSupport.launch(tap);
        assertEquals(RecipeDetailViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Honey Biscuits", Robolectric.buildActivity(RecipeDetailViewActivity.class, detail).setup().get()
                .getSupportActionBar().getTitle());
    }

    @Test
    public void theServicePostsUnderIdOneWithTheLogoWhenNoImageIsFound() {
        AppTestSupport.launch(AppTestSupport.launcherIntent());
        // No image files are written in this test, so the notification under id 1 takes the logo
        // as its large icon.
        Robolectric.setupService(WodGenerateNotificationService.class).onHandleWork(new Intent());
        Notification posted = shadowOf(notifications).getNotification(1);
        assertTrue(posted.extras.getString(Notification.EXTRA_TITLE).length() > 0);
        assertEquals(BitmapFactory.decodeResource(app.getResources(), com.seltavik.ed.artandhistorical.R.drawable.logo)
                .getWidth(), largeIcon(posted).getWidth());
    }

    @Test
    public void theTaskWaitsForItsDownload() throws Exception {
        // Port 0 lets the system pick a free port; any path under /wod/ answers with a 30×15 PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] image = png(30, 15);
        server.createContext("/wod/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            Method download = WodNotificationTask.class.getDeclaredMethod("downloadBitmap", String.class);
            download.setAccessible(true);
            // downloadBitmap is private and called through reflection; width 30 shows it returned
            // the image decoded from the server's reply.
            Bitmap bitmap = (Bitmap) download.invoke(new WodNotificationTask(app),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/wod/clock_tower.png");
            assertEquals(30, bitmap.getWidth());
        } finally {
            // stop(0) shuts the server down without waiting, and runs even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void retriesAskForPlacesLastAndNothingIsPostedWithoutATerm() throws Exception {
        AppTestSupport.launch(AppTestSupport.launcherIntent());
        List<String> asked = new ArrayList<>();
        // Records each category asked for and finds no term, to count the task's retries.
        SearchRepository noTerm = new SearchRepository(true) {
            @Override
            public SearchResult getWordOfTheDay(Context context, String category) {
                asked.add(category);
                return null;
            }
        };
        Field instance = SearchRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Putting it into the static instance field means the task's lookups reach it, as the nine
        // recorded calls show.
        instance.set(null, noTerm);
        WodNotificationTask task = new WodNotificationTask(app);
        SearchResult word = task.doInBackground();
        assertNull(word);
        // Nine lookups in all: the seventh asks with a null category and the last two ask for
        // places.
        assertEquals(9, asked.size());
        assertEquals(null, asked.get(6));
        assertEquals("places", asked.get(7));
        assertEquals("places", asked.get(8));
        Method show = WodNotificationTask.class.getDeclaredMethod("showNotification", Context.class,
                SearchResult.class, Bitmap.class);
        show.setAccessible(true);
        // Neither a null term nor a term with id 0 posts a notification under id 100.
        show.invoke(task, app, null, null);
        show.invoke(task, app, new SearchResult(0, "Zero", "places", "places", "map_view", true, "zero.png"), null);
        assertNull(shadowOf(notifications).getNotification(100));
    }
}
