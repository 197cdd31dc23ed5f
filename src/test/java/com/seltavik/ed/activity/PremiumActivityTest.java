/*
 * Drives the purchase screen under Robolectric. Each test opens it, waits for its delayed product
 * load, then taps buy or feeds billing results straight into onPurchasesUpdated. The tests then
 * check the toasts, the dialog, the premium flags saved in the "myPref" shared preferences, and
 * the restart through the launcher. open, grid and buyAdFree build on each other in that order,
 * and flags reads the same preferences object that setUp fetches.
 */
package com.seltavik.ed.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.seltavik.ed.AppTestSupport;
import com.seltavik.ed.artandhistorical.R;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    /**
     * Compared verbatim with the toast the screen shows for a failed purchase or billing error.
     */
    private static final String PURCHASE_ERROR = "Problem in purchase. Please try again later!";
    /**
     * The order matters: flags lists the set flags in this order, so String.join(" ", FLAGS) is
     * the expected text when every flag is set.
     */
    private static final String[] FLAGS = {"is_premium_all", "is_premium_ad", "is_premium_place", "is_premium_recipe",
            "is_premium_language"};
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = AppTestSupport.initHost();
        // Robolectric builds a new application for each test, so these preferences start empty in
        // every test.
        prefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    /** Opens the screen and waits for its 3 s delayed product load. */
    private ActivityController<PremiumActivity> open() {
        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        // The main looper is paused under Robolectric; advancing its clock by 3 s runs the posted
        // product load, without which the grid would have no items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller;
    }

    private RecyclerView grid(PremiumActivity premium) {
        RecyclerView grid = premium.findViewById(R.id.recyclerView);
        // Called only for its measure and layout; before layout the RecyclerView has no child
        // views and getChildAt would return null.
        AppTestSupport.rows(grid);
        return grid;
    }

    private PremiumActivity buyAdFree() {
        PremiumActivity premium = open().get();
        // The first card is the Ad Free product, as opensWithTheDefaultProductUnlessAdFreeIsOwned
        // shows.
        grid(premium).getChildAt(0).findViewById(R.id.buy).performClick();
        return premium;
    }

    private static BillingResult result(int code) {
        // Only the response code is set, since the screen's paths under test branch on it.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private String flags() {
        // For example, with only is_premium_place and is_premium_recipe set this gives
        // "is_premium_place is_premium_recipe"; with none set it gives "".
        StringBuilder set = new StringBuilder();
        for (String flag : FLAGS) {
            if (prefs.getBoolean(flag, false)) set.append(flag).append(' ');
        }
        return set.toString().trim();
    }

    private Intent assertAppRestarted(PremiumActivity premium) {
        // getNextStartedActivity also consumes the recorded start, so a later call sees the next
        // one.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckSDCard.class.getName(), restart.getComponent().getClassName());
        // The extra marks the launch as coming after an in-app purchase, and the screen finishes
        // itself after starting it.
        assertTrue(restart.getBooleanExtra("isAppLaunchAfterInapp", false));
        assertTrue(premium.isFinishing());
        return restart;
    }

    @Test
    public void opensWithTheDefaultProductUnlessAdFreeIsOwned() {
        PremiumActivity premium = open().get();
        assertEquals("BePro", premium.getSupportActionBar().getTitle());
        RecyclerView grid = grid(premium);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Ad Free", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("$1.99", ((TextView) grid.getChildAt(0).findViewById(R.id.price)).getText().toString());

        // The flag is saved before the next open, so the new screen sees it when it loads its
        // products and lists none.
        prefs.edit().putBoolean("is_premium_ad", true).apply();
        assertEquals(0, grid(open().get()).getAdapter().getItemCount());
    }

    @Test
    public void buyingWithoutStoreDetailsShowsTheErrorAndBuysNothing() {
        buyAdFree();
        // A test run has no store product details, so the buy tap ends in the error toast and
        // leaves every flag unset.
        assertEquals(PURCHASE_ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals("", flags());
    }

    @Test
    public void eachOpenCountsTowardsTheInterstitialUntilFinishResetsIt() {
        ActivityController<PremiumActivity> first = open();
        // Each open adds one to the counter, so one open leaves 1.
        assertEquals(1, prefs.getInt("premiumInterstitial", 0));
        // The screen logs under the AdNetwork tag while opening.
        assertFalse(ShadowLog.getLogsForTag("AdNetwork").isEmpty());
        first.pause().stop();
        // After pause and stop, the second and third Analytics entries hold the screen's start and
        // end names.
        assertEquals("screen start: InApp Purchase Page", ShadowLog.getLogsForTag("Analytics").get(1).msg);
        assertEquals("screen end: InApp Purchase Page", ShadowLog.getLogsForTag("Analytics").get(2).msg);
        first.get().finish();
        // Finishing with the counter at 1 leaves it unchanged.
        assertEquals(1, prefs.getInt("premiumInterstitial", 0));

        // The second open raises the counter to 2, and that finish then resets it.
        open().get().finish();
        assertEquals("reset once it reached 2", 0, prefs.getInt("premiumInterstitial", 0));
    }

    @Test
    public void aPurchaseSetsTheFlagsRestartsTheAppAndUnlocksTheSearch() throws JSONException {
        PremiumActivity premium = buyAdFree();
        // The Purchase parses this JSON; because it is not yet acknowledged, the screen
        // acknowledges it, which shows the "Purchase Successful!" toast checked below.
        Purchase purchase = new Purchase("{\"productId\":\"com.seltavik.ed.premium.adfree\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
        premium.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        assertEquals("Enjoy Ad Free Version", ShadowToast.getTextOfLatestToast());
        assertTrue("acknowledged", ShadowToast.showedToast("Purchase Successful!"));
        // Buying the ad-free product sets every flag, not only is_premium_ad.
        assertEquals(String.join(" ", FLAGS), flags());
        Intent restart = assertAppRestarted(premium);

        // The restart intent goes back through the launcher, which hands on the intent for the
        // search screen.
        GlobalSearchNew search = Robolectric.buildActivity(GlobalSearchNew.class, AppTestSupport.launch(restart)).setup().get();
        AppTestSupport.settle();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // Maritime Museum opens the premium screen when no flag is set (see SearchScreenTest);
        // reaching the map screen here shows the saved flags took effect.
        list.getChildAt(AppTestSupport.rows(list).indexOf("Maritime Museum")).performClick();
        AppTestSupport.settle();
        assertEquals(MapViewDetailActivityNew.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOwnedItemIsRestoredFromTheDialog() {
        PremiumActivity premium = buyAdFree();
        // A null purchase list is passed since this code shows the dialog without reading
        // purchases.
        premium.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(premium.getString(R.string.already_purchased_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.join(" ", FLAGS), flags());
        assertAppRestarted(premium);
    }

    @Test
    public void errorCodesShowTheErrorUnlessTheUserLeft() {
        PremiumActivity premium = open().get();
        // ERROR and SERVICE_DISCONNECTED each show the error toast, so the count reaches 2.
        premium.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(PURCHASE_ERROR, ShadowToast.getTextOfLatestToast());
        premium.onPurchasesUpdated(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null);
        assertEquals(2, ShadowToast.shownToastCount());
        // USER_CANCELED shows nothing, so the count stays at 2.
        premium.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(2, ShadowToast.shownToastCount());

        // After back is pressed, an error code no longer shows a toast.
        premium.onBackPressed();
        premium.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void completePurchaseSetsTheFlagsOfTheBoughtProduct() throws Exception {
        PremiumActivity premium = open().get();
        // Each row holds the product id, product name, expected flags and expected toast. For the
        // android.test.purchased id the name decides, e.g. the ad-free name sets every flag.
        String[][] cases = {
                {"com.seltavik.ed.premium", "", String.join(" ", FLAGS), "Enjoy Premium Version"},
                {"com.seltavik.cg.premium.place", "", "is_premium_place", "Enjoy Premium Places"},
                {"com.seltavik.cg.premium.language", "", "is_premium_language", "Enjoy Premium Language words"},
                {"com.seltavik.cg.premium.recipe", "", "is_premium_recipe", "Enjoy Premium Recipe"},
                {"android.test.purchased", "com.seltavik.ed.premium.adfree", String.join(" ", FLAGS), "Enjoy Ad Free Version"},
                {"android.test.purchased", "com.seltavik.cg.premium.place", "is_premium_place", "Enjoy Premium Places"},
        };
        // completePurchase takes no arguments and reads the two fields set below, so calling it
        // through reflection skips billing.
        Method completePurchase = PremiumActivity.class.getDeclaredMethod("completePurchase");
        completePurchase.setAccessible(true);
        for (String[] c : cases) {
            // Clearing prevents one case's flags from showing up in the next case's check.
            prefs.edit().clear().apply();
            set(premium, "selectedProductId", c[0]);
            set(premium, "selectedProductName", c[1]);
            completePurchase.invoke(premium);
            // The message names the case's id and name, so a failure points to its row.
            assertEquals(c[0] + " " + c[1], c[2], flags());
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // Each case consumes its own restart intent, so the next case checks a fresh one.
            assertAppRestarted(premium);
        }
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField searches only the object's exact class, not its superclasses.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
