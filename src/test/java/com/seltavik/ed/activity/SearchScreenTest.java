/*
 * Tests the search screen opened through the launcher: the listed terms, query and category
 * filtering, how navigation and back clear the query, and which screen a tapped row opens
 * depending on the premium flags in "myPref" and on AppConfig.mapOnly. Every test first calls
 * openSearch, which sets the search and list fields the helpers use. After each action,
 * AppTestSupport.settle waits for the screen's background tasks before rows are read.
 */
package com.seltavik.ed.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.ed.AppTestSupport;
import com.seltavik.ed.artandhistorical.R;
import com.seltavik.ed.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    private Application app;
    private GlobalSearchNew search;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = AppTestSupport.initHost();
    }

    @After
    public void tearDown() {
        // mapOnly is static and outlives a test in the same JVM, so it is reset here to keep the
        // map-only tests from changing the others.
        AppConfig.mapOnly = false;
    }

    private void openSearch() {
        Intent next = AppTestSupport.launch(AppTestSupport.launcherIntent());
        // Built from the launcher's intent so the screen gets the extras the launcher set.
        search = Robolectric.buildActivity(GlobalSearchNew.class, next).setup().get();
        list = search.findViewById(R.id.recyclerView);
        AppTestSupport.settle();
    }

    private void type(String query) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(query, false);
        // Changing the query starts a background search; settling waits for its rows.
        AppTestSupport.settle();
    }

    /** Taps the row with this text and returns the screen that opens, or null. */
    private Intent tap(String row) {
        // rows also lays the list out, so getChildAt has a view for each row index.
        List<String> rows = AppTestSupport.rows(list);
        list.getChildAt(rows.indexOf(row)).performClick();
        AppTestSupport.settle();
        // Null when the tap started nothing, such as on a header row.
        Intent started = shadowOf(app).getNextStartedActivity();
        // Runs the screen's resume step, as would happen on returning from the screen just
        // started.
        search.onResume();
        return started;
    }

    private void premium(String flag) {
        // The flag is read on the next tap, so it applies from then on.
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putBoolean(flag, true).apply();
    }

    @Test
    public void launcherOpensSearchScreenListingEveryTerm() {
        openSearch();
        assertEquals("Search", search.getSupportActionBar().getTitle());
        Spinner categories = search.findViewById(R.id.categorySpinner);
        assertEquals(View.VISIBLE, search.findViewById(R.id.categoryLayout).getVisibility());
        // Position 3 of this list is "Local Food", which
        // categoryNarrowsTheListAndShowsItsSubCategories selects.
        assertEquals(Arrays.asList("All", "Places", "Famous Artists", "Local Food", "Heritage Routes"),
                Arrays.asList(categories.getItemAtPosition(0), categories.getItemAtPosition(1),
                        categories.getItemAtPosition(2), categories.getItemAtPosition(3),
                        categories.getItemAtPosition(4)));
        List<String> rows = AppTestSupport.rows(list);
        // The full list holds 17 terms, from Bronze Casters first to Royal Palace last.
        assertEquals(17, rows.size());
        assertEquals("Bronze Casters", rows.get(0));
        assertEquals("Royal Palace", rows.get(16));
    }

    @Test
    public void queryListsPrefixMatchesThenSuggestionsOrNoData() {
        openSearch();
        type("Ro");
        // Names starting with "Ro" come first. After a "Suggestions" header come names that only
        // contain it: "Bronze" holds "ro" at its second letter, so it is a suggestion, not a
        // prefix match.
        assertEquals(Arrays.asList("Roast Chestnuts", "Roman Amphitheatre", "Royal Almond Cake",
                "Royal Gardens Ride", "Royal Palace", "Suggestions", "Bronze Casters"), AppTestSupport.rows(list));
        assertNull("a header row ignores taps", tap("Suggestions"));

        type("Zzz");
        // No name starts with or contains "Zzz", so the list holds a single message row that taps
        // ignore.
        assertEquals(Arrays.asList("No data found"), AppTestSupport.rows(list));
        assertNull(tap("No data found"));
    }

    @Test
    public void categoryNarrowsTheListAndShowsItsSubCategories() {
        openSearch();
        Spinner categories = search.findViewById(R.id.categorySpinner);
        categories.setSelection(3);
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.subCategoryLayout).getVisibility());
        Spinner subCategories = search.findViewById(R.id.subCategorySpinner);
        assertEquals(2, subCategories.getCount());
        assertEquals("Desserts", subCategories.getItemAtPosition(0));
        assertEquals("Street Food", subCategories.getItemAtPosition(1));
        // The first sub-category, Desserts, is selected until another is picked.
        assertEquals(Arrays.asList("Honey Biscuits", "Royal Almond Cake"), AppTestSupport.rows(list));

        subCategories.setSelection(1);
        AppTestSupport.settle();
        assertEquals(Arrays.asList("Rice Fritters", "Roast Chestnuts"), AppTestSupport.rows(list));

        categories.setSelection(0);
        AppTestSupport.settle();
        // Going back to "All" hides the sub-category row as INVISIBLE rather than GONE, and the
        // list returns to all 17 terms.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.subCategoryLayout).getVisibility());
        assertEquals(17, AppTestSupport.rows(list).size());
    }

    @Test
    public void navigationAndBackClearTheQueryThenLeave() {
        openSearch();
        type("Royal");
        // "Royal" matches Royal Almond Cake, Royal Gardens Ride and Royal Palace.
        assertEquals(3, AppTestSupport.rows(list).size());
        ViewGroup toolbar = search.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, so clicking each ImageButton
        // presses it without needing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppTestSupport.settle();
        assertEquals(17, AppTestSupport.rows(list).size());
        assertFalse(search.isFinishing());

        type("Royal");
        // The first back press only clears the query; the second below finishes the screen.
        search.onBackPressed();
        AppTestSupport.settle();
        assertEquals("", ((SearchView) search.findViewById(R.id.searchView)).getQuery().toString());
        assertEquals(17, AppTestSupport.rows(list).size());
        assertFalse(search.isFinishing());

        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void tappingARowOpensItsDetailScreenOrThePremiumScreen() {
        openSearch();
        Intent map = tap("Royal Palace");
        assertEquals(MapViewDetailActivityNew.class.getName(), map.getComponent().getClassName());
        // Royal Palace is term 3 of the places table, and the intent marks the opening as coming
        // from search.
        assertEquals(3, map.getIntExtra("term_id", 0));
        assertEquals("places", map.getStringExtra("table_name"));
        assertEquals("places", map.getStringExtra("catName"));
        assertEquals("places", map.getStringExtra("selected_subcat"));
        assertTrue(map.getBooleanExtra("intent_from_search", false));
        // The detail screen built from that intent shows the term's name and category.
        MapViewDetailActivityNew detail = Robolectric.buildActivity(MapViewDetailActivityNew.class, map).setup().get();
        assertEquals("Royal Palace", detail.getSupportActionBar().getTitle());
        assertEquals("places", ((TextView) detail.findViewById(R.id.catName)).getText().toString());

        // With no flags set, Maritime Museum and Rice Fritters open the premium screen, while
        // Portrait School and Honey Biscuits open their detail screens.
        assertEquals(PremiumActivity.class.getName(), tap("Maritime Museum").getComponent().getClassName());
        assertEquals(ListViewDetailActivity.class.getName(), tap("Portrait School").getComponent().getClassName());
        assertEquals(RecipeDetailViewActivity.class.getName(), tap("Honey Biscuits").getComponent().getClassName());
        assertEquals(PremiumActivity.class.getName(), tap("Rice Fritters").getComponent().getClassName());
        assertEquals("a free route still needs the all-content flag",
                PremiumActivity.class.getName(), tap("Castle Ride").getComponent().getClassName());

        // After the place and recipe flags are saved, the rows that were locked above open their
        // detail screens.
        premium("is_premium_place");
        premium("is_premium_recipe");
        assertEquals(MapViewDetailActivityNew.class.getName(), tap("Maritime Museum").getComponent().getClassName());
        assertEquals(RecipeDetailViewActivity.class.getName(), tap("Rice Fritters").getComponent().getClassName());
        premium("is_premium_all");
        // A route opens its detail screen only with is_premium_all set, and the intent carries the
        // term's image name.
        Intent route = tap("Riverside Walk");
        assertEquals(RouteDetailViewActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("riverside_walk.png", route.getStringExtra("term_image"));
    }

    @Test
    public void mapOnlyModeOpensEveryRowOnTheMapAndPagesOnce() throws Exception {
        // Set before the screen opens, so it is in force from the first search.
        AppConfig.mapOnly = true;
        openSearch();
        assertEquals(17, AppTestSupport.rows(list).size());
        // offset is private, so it is read through reflection; 5000 is the value one fetched page
        // leaves.
        java.lang.reflect.Field offset = GlobalSearchNew.class.getDeclaredField("offset");
        offset.setAccessible(true);
        assertEquals("one page fetched after the first search", 5000, offset.getInt(search));

        // In map-only mode a food term opens the map screen, and Portrait School, which opened
        // freely above, is locked until is_premium_all is saved.
        assertEquals(MapViewDetailActivityNew.class.getName(), tap("Honey Biscuits").getComponent().getClassName());
        assertEquals(PremiumActivity.class.getName(), tap("Portrait School").getComponent().getClassName());
        premium("is_premium_all");
        assertEquals(MapViewDetailActivityNew.class.getName(), tap("Portrait School").getComponent().getClassName());
    }

    /** Holds the app's next background tasks behind a slow load, until the returned latch is counted down. */
    private static CountDownLatch slowLoad() {
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submit order, so this waiting task holds back
        // every task queued after it until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                loaded.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return loaded;
    }

    @Test
    public void mapOnlyCategorySwitchDropsThePageStillLoading() throws Exception {
        AppConfig.mapOnly = true;
        openSearch();
        Spinner categories = search.findViewById(R.id.categorySpinner);
        // Blocked before Places is picked, so the places search queues behind this task.
        CountDownLatch placesSearch = slowLoad();
        // Calling the listener directly with position 1 selects Places without going through the
        // spinner's own selection path; the view argument is not needed.
        categories.getOnItemSelectedListener().onItemSelected(categories, null, 1, 1);
        // Advancing the clock runs the screen's posted work, which queues the places search behind
        // the block.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CountDownLatch page = slowLoad(); // the page that the places search starts waits behind this
        // Releases the places search; the page load it starts then waits behind the second latch.
        placesSearch.countDown();
        // Polls up to 500 rounds, each advancing the looper 100 ms and sleeping 10 ms of real
        // time, until the 5 places show.
        for (int i = 0; i < 500 && AppTestSupport.rows(list).size() != 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals("the places are shown and their page is loading", 5, AppTestSupport.rows(list).size());

        // "All" is picked while that page is still loading
        categories.getOnItemSelectedListener().onItemSelected(categories, null, 0, 0);
        // Lets the screen start its "All" search while the places page is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CountDownLatch drained = new CountDownLatch(1);
        // Queued after the blocked page task, so once it runs the serial executor has already
        // finished that page.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        page.countDown();
        drained.await();
        AppTestSupport.settle();
        // 17 rows show that the places page finishing late did not replace the "All" list.
        assertEquals(17, AppTestSupport.rows(list).size());
    }
}
