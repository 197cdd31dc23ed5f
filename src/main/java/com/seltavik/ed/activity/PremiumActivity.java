/*
 * Shows in-app products in a grid, gets their prices from Google Play Billing, runs the purchase
 * flow and, when it succeeds, saves premium flags in the "myPref" SharedPreferences and then
 * relaunches CheckSDCard. onCreate opens preferences, starts the billing connection and binds the
 * layout. Three seconds later it queries SKU details, turns the answer into ProductItem objects
 * for ProductAdapter, and falls back to a local ad-free item. A tap stores the item's id, name and
 * SkuDetails in fields that the later purchase callbacks read, so completion depends on an earlier
 * selection. A "premiumInterstitial" count in preferences is raised in onCreate and cleared in
 * finish, under conditions tied to the ad-free flag.
 */
package com.seltavik.ed.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.seltavik.ed.adapter.ProductAdapter;
import com.seltavik.ed.artandhistorical.R;
import com.seltavik.ed.config.AppConfig;
import com.seltavik.ed.databinding.ActivityPremiumBinding;
import com.seltavik.ed.model.ProductItem;
import com.seltavik.ed.utils.AppUtils;
import com.seltavik.ed.utils.SessionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PremiumActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * SKU type passed to SkuDetailsParams.setType; it is also the key of both SKU maps.
     */
    private static final String IN_APP_SKU_TYPE = "inapp";
    private static final String ADFREE_PRODUCT_ID = "com.seltavik.ed.premium.adfree";
    /**
     * When the selected id equals this, completePurchase matches on selectedProductName instead,
     * and onBuyClick passes the name on in place of this id.
     */
    private static final String TEST_ADFREE_PRODUCT_ID = "android.test.purchased";
    private static final String PREMIUM_ALL_PRODUCT_ID = "com.seltavik.ed.premium";
    private static final String PREMIUM_PLACE_PRODUCT_ID = "com.seltavik.cg.premium.place";
    private static final String PREMIUM_LANGUAGE_PRODUCT_ID = "com.seltavik.cg.premium.language";
    private static final String PREMIUM_RECIPE_PRODUCT_ID = "com.seltavik.cg.premium.recipe";
    /**
     * Text of the toast shown for every failure to start or finish a purchase.
     */
    private static final String UNEXPECTED_ERROR_IN_PURCHASE = "Problem in purchase. Please try again later!";
    /**
     * Intent extra read by updateInterstitialCounter; when true, the counter rises whatever its
     * current value.
     */
    private static final String INTENT_PREMIUM_CALL_ON_INTERSTITIAL = "intentPremiumCallOnInterstitial";
    /**
     * Maps SKU type to the product ids queried from Play. getSkuList reads only this map, so the
     * "inapp" query asks for the single ad-free id.
     */
    private static final HashMap<String, List<String>> inAppSkus = new HashMap<>();

    static {
        // singletonList is immutable, so ids cannot be added to this entry later.
        inAppSkus.put(IN_APP_SKU_TYPE, Collections.singletonList(ADFREE_PRODUCT_ID));
    }

    /**
     * Set by initBinding and read by every view method, so initBinding must run before setupViews.
     */
    private ActivityPremiumBinding viewBinding;

    private SharedPreferences prefs;
    /**
     * Shared editor used by completePurchase, updateInterstitialCounter and finish; every write
     * through it is followed by apply.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set to showPurchaseSuccess in setupGrid and passed to acknowledgePurchase, so an
     * acknowledgment only triggers a toast.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener;

    // in app billing
    private String selectedProductId = null;
    /**
     * Together with selectedProductId and selectedSku, filled by onProductClick; the id stays null
     * and the name empty until the first tap.
     */
    private String selectedProductName = "";

    /**
     * finish resets the interstitial counter only while this is false.
     */
    private boolean interstitialShown = false;
    /**
     * Set to onSkuDetailsLoaded in loadInAppProducts; onSkuDetailsResponse forwards to it, so it
     * must be assigned before any query is sent.
     */
    private SkuDetailsResponseListener skuDetailsListener;
    private ArrayList<ProductItem> productItems;
    private ProductAdapter adapter;
    /**
     * Copy of the "premiumInterstitial" preference, taken in updateInterstitialCounter and
     * compared in finish.
     */
    private int interstitialCount;
    /**
     * Replaced on every reconnect by startBillingConnection, so the other methods use the newest
     * client.
     */
    private BillingClient billingClient;
    /**
     * Grid columns: spanCountPremium in landscape, one fewer in portrait; set before each
     * setupGrid call.
     */
    private int spanCount;
    /**
     * Card width handed to ProductAdapter; computed in setupGrid.
     */
    private int itemWidth;
    private ProductAdapter.OnItemClickListener itemClickListener;
    /**
     * Null for the fallback item from loadDefaultProduct, and onBuyClick refuses a purchase in
     * that case.
     */
    private SkuDetails selectedSku;
    /**
     * getSkuList never reads this map; only inAppSkus is queried.
     */
    private static final HashMap<String, List<String>> testSkus = new HashMap<>();
    /**
     * Set only in onBackPressed; after that, showPurchaseError stays silent.
     */
    private boolean backPressed = false;

    static {
        //For test account
        testSkus.put(IN_APP_SKU_TYPE, Collections.singletonList(TEST_ADFREE_PRODUCT_ID));
    }

    /**
     * Restore button of the already-owned dialog: grants the currently selected product locally
     * through completePurchase, with no new billing flow.
     */
    private void onRestoreDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        completePurchase();
    }

    /**
     * Computes the card width, installs a new grid layout manager, resets productItems to the
     * default list and assigns the click and acknowledge listeners.
     */
    private void setupGrid() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Display width in pixels divided by spanCountEntity; applyDimension with COMPLEX_UNIT_PX
        // returns its input unchanged. Example: a 1080 px display with spanCountEntity 3 gives
        // 360, then 468 on a phone (×1.3) or 288 otherwise (×0.8).
        itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size.x, getResources().getDisplayMetrics())
                / getResources().getInteger(R.integer.spanCountEntity);
        // A missing "screenWidth" preference reads as 0 and takes the phone branch.
        if (prefs.getInt("screenWidth", 0) < 600) {
            itemWidth = (int) (itemWidth * 1.3);
        } else {
            itemWidth = (int) (itemWidth * 0.8);
        }
        // Columns come from spanCount, while the width divisor uses spanCountEntity, so the two
        // can differ.
        GridLayoutManager layout = new GridLayoutManager(this, spanCount);
        viewBinding.recyclerView.setLayoutManager(layout);
        loadDefaultProduct();
        System.out.println("PremiumActivity : InApp Billing : inAppPackageList : " + productItems.size());

        // Must be set before onSkuDetailsLoaded builds the adapter, which receives this listener
        // when it is constructed; setupGrid runs in onCreate, three seconds before the query.
        itemClickListener = this::onProductClick;

        acknowledgeListener = this::showPurchaseSuccess;
    }

    /**
     * Runs three seconds after setupViews, and again whenever onSkuDetailsLoaded throws. It
     * installs a layout manager only while no adapter is attached, then starts the product query.
     */
    private void onManagerReady() {
        System.out.println("PremiumActivity : onManagerReady");
        if (viewBinding.recyclerView != null) {
            if (viewBinding.recyclerView.getAdapter() == null) {
                // Built with BaseActivity.activityContext rather than this.
                GridLayoutManager layout = new GridLayoutManager(BaseActivity.activityContext, spanCount);
                viewBinding.recyclerView.setLayoutManager(layout);
            }
            loadInAppProducts();
        }
    }

    /**
     * Sends an asynchronous SKU query for the given type and ids; the answer reaches
     * onSkuDetailsResponse. If building or sending throws, the error is only logged and the
     * response callback never runs, so no adapter gets attached.
     */
    private void querySkuDetails(String skuType, List<String> skuList) {
        try {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            params.setSkusList(skuList);
            params.setType(skuType);

            System.out.println("PremiumActivity : querySkuDetailsAsync : ResponseListener : " + skuDetailsListener);

            System.out.println("PremiumActivity : InApp Billing : send request for inApp detail from google play store ");
            billingClient.querySkuDetailsAsync(params.build(),
                    this::onSkuDetailsResponse);

        } catch (Exception e) {
            System.out.println("PremiumActivity :InApp Billing : Error in listener for getting inApp data ");
            e.printStackTrace();
        }
    }

    /**
     * Without a network connection this does nothing and shows no message; the network is also
     * checked in onBuyClick and startInAppPurchase.
     */
    private void purchaseIfConnected(String productId) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            startInAppPurchase(productId);
        }
    }

    /**
     * Opens the Play purchase sheet for the given SKU; the result comes back through
     * onPurchasesUpdated. Client readiness is only logged, and the flow launches either way. A
     * null SKU gives the error toast.
     */
    private void startPurchaseFlow(SkuDetails skuDetails) {
        System.out.println("PremiumActivity : Call for purchase.");
        if (skuDetails != null) {
            if (billingClient.isReady()) {
                System.out.println("PremiumActivity : startPurchaseFlow : If : Service Connected " + billingClient.isReady());
            } else {
                System.out.println("PremiumActivity : startPurchaseFlow : Else : Service Connected " + billingClient.isReady());
            }

            BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder();

            purchaseParamsBuilder.setSkuDetails(skuDetails);

            BillingFlowParams purchaseParams = purchaseParamsBuilder.build();
            if (purchaseParams != null) {
                billingClient.launchBillingFlow(this, purchaseParams);
            }
        } else {
            showPurchaseError();
        }
    }

    /**
     * Fallback list with one ad-free item, whose price comes from string resources and whose
     * SkuDetails is null. The list is empty when is_premium_ad is already true, so ad-free users
     * see no product.
     */
    private void loadDefaultProduct() {
        productItems = new ArrayList<>();
        if (!prefs.getBoolean("is_premium_ad", false)) {
            productItems.add(new ProductItem(ADFREE_PRODUCT_ID, ADFREE_PRODUCT_ID, "AdFree Purchase",
                    getString(R.string.inapp_ad_title),
                    getString(R.string.inapp_ad_description),
                    getString(R.string.inapp_ad_price), null));
        }
    }

    /**
     * For each purchase in state PURCHASED, it sends an acknowledgment if one is still needed,
     * then completes the purchase at once without waiting for Play's answer. Any other state, such
     * as pending, shows the error toast.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder acknowledgeParamsBuilder =
                            AcknowledgePurchaseParams.newBuilder();
                    acknowledgeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            acknowledgeParamsBuilder.build();
                    // Asynchronous; acknowledgeListener shows its toast when Play replies, which
                    // may be after this screen has finished.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this.acknowledgeListener);
                }
                // completePurchase ends with finish, and it runs once for each PURCHASED entry.
                completePurchase();
            } else {
                showPurchaseError();
            }
        }
    }

    /**
     * Records the entitlement in preferences, shows a message, then relaunches CheckSDCard and
     * closes this screen. Example: with the ad-free id selected, the lower branch sets all five
     * is_premium_* flags and shows "Enjoy Ad Free Version". An id that matches no branch writes no
     * flags and shows an empty toast, but still relaunches.
     */
    private void completePurchase() {

        String message = "";

        // For the test SKU, the product is recognized by selectedProductName; otherwise the
        // branches mirror the ones below, which match the id.
        if (selectedProductId.equalsIgnoreCase(TEST_ADFREE_PRODUCT_ID)) {
            if (selectedProductName.equalsIgnoreCase(PREMIUM_ALL_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_all", true);
                prefsEditor.putBoolean("is_premium_ad", true);
                prefsEditor.putBoolean("is_premium_place", true);
                prefsEditor.putBoolean("is_premium_recipe", true);
                prefsEditor.putBoolean("is_premium_language", true);
                message = "Enjoy Premium Version";
            } else if (selectedProductName.equalsIgnoreCase(PREMIUM_PLACE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_place", true);
                message = "Enjoy Premium Places";
            } else if (selectedProductName.equalsIgnoreCase(PREMIUM_LANGUAGE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_language", true);
                message = "Enjoy Premium Language words";
            } else if (selectedProductName.equalsIgnoreCase(PREMIUM_RECIPE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_recipe", true);
                message = "Enjoy Premium Recipe";
            } else if (selectedProductName.equalsIgnoreCase(ADFREE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_ad", true);
                prefsEditor.putBoolean("is_premium_all", true);
                prefsEditor.putBoolean("is_premium_place", true);
                prefsEditor.putBoolean("is_premium_recipe", true);
                prefsEditor.putBoolean("is_premium_language", true);
                message = "Enjoy Ad Free Version";
            }
        } else {
            if (selectedProductId.equalsIgnoreCase(PREMIUM_ALL_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_all", true);
                prefsEditor.putBoolean("is_premium_ad", true);
                prefsEditor.putBoolean("is_premium_place", true);
                prefsEditor.putBoolean("is_premium_recipe", true);
                prefsEditor.putBoolean("is_premium_language", true);
                message = "Enjoy Premium Version";
            } else if (selectedProductId.equalsIgnoreCase(PREMIUM_PLACE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_place", true);
                message = "Enjoy Premium Places";
            } else if (selectedProductId.equalsIgnoreCase(PREMIUM_LANGUAGE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_language", true);
                message = "Enjoy Premium Language words";
            } else if (selectedProductId.equalsIgnoreCase(PREMIUM_RECIPE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_recipe", true);
                message = "Enjoy Premium Recipe";
            } else if (selectedProductId.equalsIgnoreCase(ADFREE_PRODUCT_ID)) {
                prefsEditor.putBoolean("is_premium_ad", true);
                prefsEditor.putBoolean("is_premium_all", true);
                prefsEditor.putBoolean("is_premium_place", true);
                prefsEditor.putBoolean("is_premium_recipe", true);
                prefsEditor.putBoolean("is_premium_language", true);
                message = "Enjoy Ad Free Version";
            }
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // relaunched screen already sees the new flags.
        prefsEditor.apply();

        AppUtils.showToast(this, message, Toast.LENGTH_SHORT);
        prefsEditor.putBoolean("appirater_show_after_inapp", true);
        prefsEditor.apply();
        Intent intent = new Intent(getApplicationContext(), CheckSDCard.class);
        // NEW_TASK is needed when starting from the application context; CLEAR_TOP removes any
        // activities above an existing CheckSDCard.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAppLaunchAfterInapp", true);
        // The refresh flag is set only when AppConfig.isArtMaster is false.
        if (!AppConfig.isArtMaster) {
            SessionState.refreshAfterPurchase = true;
        }
        intent.putExtras(bundle); // Put Extra in Bundle
        startActivity(intent);
        finish();
    }

    /**
     * Reached from a product tap. It needs a network connection and a non-null selectedSku,
     * otherwise it shows the error toast; the fallback item, whose SKU is null, always ends here.
     */
    private void onBuyClick(String productId) {
        if (AppUtils.isNetworkAvailable(this) && selectedSku != null) {
            //check service
            if (billingClient.isReady()) {
                System.out.println("PremiumActivity : buyClick : Service Connected " + billingClient.isReady());
            }
            // call for purchase
            if (productId.equals(TEST_ADFREE_PRODUCT_ID)) productId = selectedProductName;
            purchaseIfConnected(productId);
        } else {
            AppUtils.showToast(this, UNEXPECTED_ERROR_IN_PURCHASE, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The item that launches comes from selectedSku, not from productId. An exception while
     * starting becomes a long toast instead of a crash.
     */
    private void startInAppPurchase(String productId) {
        try {
            //check service
            if (billingClient.isReady()) {
                System.out.println("PremiumActivity : callInApp : If : Service Connected " + billingClient.isReady());
            } else {
                System.out.println("PremiumActivity : callInApp : Else : Service Connected " + billingClient.isReady());
            }

            if (selectedSku != null) {
                if (AppUtils.checkNetworkConnection(this, true, UNEXPECTED_ERROR_IN_PURCHASE))
                    //call for purchase
                    startPurchaseFlow(selectedSku);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("PremiumActivity : Exception : " + e);
            AppUtils.showToast(this, "Problem in purchase. Please try again later", Toast.LENGTH_LONG);
        }
    }

    /**
     * Rebuilds productItems from Play's answer. Only the ad-free or test SKU becomes an item,
     * always under the ad-free id, carrying Play's formatted price and its SkuDetails for the
     * purchase flow. Other SKUs are dropped, and an empty answer leaves an empty grid with no
     * fallback.
     */
    private void buildProductList(List<SkuDetails> skuDetailsList) {

        productItems = new ArrayList<>();
        for (SkuDetails sku : skuDetailsList) {
            Log.i("InApp", "Found sku : " + sku);

            String skuId = sku.getSku();
            System.out.println("Sku : " + skuId);

            if (ADFREE_PRODUCT_ID.equalsIgnoreCase(skuId) || TEST_ADFREE_PRODUCT_ID.equalsIgnoreCase(skuId)) {
                productItems.add(new ProductItem(ADFREE_PRODUCT_ID, ADFREE_PRODUCT_ID, "AdFree Purchase",
                        getString(R.string.inapp_ad_title),
                        getString(R.string.inapp_ad_description),
                        sku.getPrice(), sku));
            }
        }

        System.out.println("Premium Activity : Size of InApp detail list : " + productItems.size());
    }

    /**
     * Returns null for any type that is not a key of inAppSkus.
     */
    private List<String> getSkuList(String itemType) {
        return inAppSkus.get(itemType);
    }

    /**
     * Progress indicators are hidden before the query is sent, not when it is answered.
     */
    private void loadInAppProducts() {
        try {
            skuDetailsListener = this::onSkuDetailsLoaded;

            List<String> skuList = getSkuList(IN_APP_SKU_TYPE);

            System.out.println("PremiumActivity : handleManagerAndUIReady : sku : " + skuList);

            viewBinding.progressBar.setVisibility(View.GONE);
            viewBinding.progressText.setVisibility(View.GONE);

            querySkuDetails(IN_APP_SKU_TYPE, skuList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a client that reports purchases to this activity's onPurchasesUpdated. The setup
     * result is only logged, and nothing waits for it. On disconnect, a fresh client is built and
     * connected, and it replaces billingClient.
     */
    private void startBillingConnection() {
        BillingClient.Builder builder =
                BillingClient
                        .newBuilder(this);

        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    System.out.println("Premium Activity : InApp Billing V3 : User initialized with google billing without error");
                    Log.i("InApp", "onBillingSetupFinished() response : " + billingResult.getResponseCode());
                } else {
                    System.out.println("Premium Activity : InApp Billing V3 : User initialized with google billing with error");
                    Log.i("InApp", "onBillingSetupFinished() error code : " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                System.out.println("Premium Activity : InApp Billing V3 : User not initialized with google billing");
                startBillingConnection();
            }
        });
    }

    /**
     * listener for buy
     */
    private void onProductClick(View view, int pos) {
        // pos indexes productItems. All three selections are stored before onBuyClick, so the
        // later purchase callbacks act on the tapped item.
        selectedProductId = productItems.get(pos).getProductId();
        selectedProductName = productItems.get(pos).getProductName();
        selectedSku = productItems.get(pos).getSkuDetails();
        onBuyClick(selectedProductId);
    }

    /**
     * Acknowledgment callback: shows a styled toast whatever billingResult holds. If getView
     * returns null, the NullPointerException is caught and the toast shows unstyled.
     */
    private void showPurchaseSuccess(BillingResult billingResult) {

        Toast toast = Toast.makeText(BaseActivity.activityContext, "Purchase Successful!", Toast.LENGTH_LONG);

        int textColor = getResources().getColor(R.color.text_color_black_white);
        int bgColor = getResources().getColor(R.color.bg_color_white_darkGrey);

        View toastView = toast.getView();
        try {
            toastView.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
            TextView text = toastView.findViewById(android.R.id.message);
            text.setTextColor(textColor);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        toast.show();
    }

    private void onDelayedReady() {
        Log.d("Handler", "Running Handler");
        onManagerReady();
    }

    /**
     * The toolbar arrow goes through onBackPressed so that backPressed is set.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * The raw list from the library callback is handed unchanged to skuDetailsListener.
     */
    private void onSkuDetailsResponse(BillingResult billingResult,
                                      List skuDetails) {
        System.out.println("PremiumActivity : onSkuDetailsResponse : Billing Result " + billingResult);
        skuDetailsListener.onSkuDetailsResponse(billingResult, skuDetails);
    }

    public void setupViews() {
        // The query runs three seconds later on this thread's looper. The connection started in
        // initPreferencesAndTransition gets that time, but nothing checks that it has finished.
        new Handler().postDelayed(this::onDelayedReady, 3000);

        setToolbar(true, viewBinding.toolbar);
        viewBinding.toolbar.setNavigationOnClickListener(this::onNavigationClick);

        searchEnabled = false;
        shareEnabled = false;
        menuEnabled = false;

        setToolbarTitle("BePro");

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int rotation = manager.getDefaultDisplay().getRotation();
        // Example: with spanCountPremium 3, the grid has 3 columns when rotated 90 or 270 degrees
        // from the natural orientation, and 2 otherwise.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = getResources().getInteger(R.integer.spanCountPremium);
        } else {
            spanCount = getResources().getInteger(R.integer.spanCountPremium) - 1;
        }
        setupGrid();
    }

    /**
     * Must run first in onCreate: it opens the preferences and editor that setupGrid and
     * updateInterstitialCounter use, and starts billing.
     */
    public void initPreferencesAndTransition() {
        prefs = getSharedPreferences("myPref", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.apply();

        // init billing
        startBillingConnection();

        // get device screen width
        if (prefs.getInt("screenWidth", 0) < 600) {
            overridePendingTransition(R.anim.phone_activity_push_left_in, R.anim.disappear);
            // Devices treated as phones are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // if this is a large screen device.
            overridePendingTransition(R.anim.tab_activity_push_left_in, R.anim.disappear);
        }

        // request for new ad
        if (!prefs.getBoolean("is_premium_ad", false)) {
            // A new ad is requested only for users without is_premium_ad.
            requestNewAd();
        }
    }

    /**
     * Shown when Play reports the item as already owned. It cannot be cancelled, so the user must
     * pick restore or cancel.
     */
    public void showAlreadyPurchasedDialog() {
        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(getString(R.string.favItemEmptyTitle));
        dialogTitle.setBackgroundColor(getResources().getColor(R.color.title_bg));
        dialogTitle.setPadding(10, 10, 10, 10);
        dialogTitle.setGravity(Gravity.CENTER);
        dialogTitle.setTextColor(Color.WHITE);
        dialogTitle.setTextSize(20);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setCustomTitle(dialogTitle)
                .setMessage(getString(R.string.already_purchased_msg))
                .setPositiveButton(R.string.restore, this::onRestoreDialogClick)
                .setNegativeButton(R.string.cancel_title_case, (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.show();
        // The views are looked up after builder.show because the dialog's views exist only once it
        // is shown. A null transformation keeps the button text as written, instead of any theme
        // transformation such as all caps.
        Button positiveBtn = alert.findViewById(android.R.id.button1);
        positiveBtn.setTransformationMethod(null);
        Button negativeBtn = alert.findViewById(android.R.id.button2);
        negativeBtn.setTransformationMethod(null);

        TextView msg = alert.findViewById(android.R.id.message);
        msg.setGravity(Gravity.CENTER);

        alert.show();
    }

    /**
     * The counter rises when the ad-free flag or the intent extra is set, or while it is below 2.
     * Example: 0 becomes 1 and 1 becomes 2; at 2 it stays put unless one of the flags is true.
     */
    public void updateInterstitialCounter() {
        System.out.println(prefs.getBoolean("is_premium_ad", false));
        interstitialCount = prefs.getInt("premiumInterstitial", 0);
        if (prefs.getBoolean("is_premium_ad", false)
                || getIntent().getBooleanExtra(INTENT_PREMIUM_CALL_ON_INTERSTITIAL, false)
                || interstitialCount < 2) {
            interstitialCount = prefs.getInt("premiumInterstitial", 0);
            interstitialCount += 1;
            prefsEditor.putInt("premiumInterstitial", interstitialCount);
            prefsEditor.apply();
        }
    }

    /**
     * Uses Play's list when the code is OK and the list is non-null, otherwise the fallback item.
     * Each call then attaches a new adapter over the current productItems. Any exception re-runs
     * the whole load through onManagerReady.
     */
    public void onSkuDetailsLoaded(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        System.out.println("PremiumActivity : SkuDetailListener : BillingResult ResponseCode : " + billingResult.getResponseCode());
        System.out.println("PremiumActivity : SkuDetailListener : BillingResult DebugMessage : " + billingResult.getDebugMessage());
        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                buildProductList(skuDetailsList);
            } else {
                viewBinding.progressBar.setVisibility(View.GONE);
                viewBinding.progressText.setVisibility(View.GONE);
                System.out.println("PremiumActivity : InApp Billing : didn't get inApp response");
                loadDefaultProduct();
                System.out.println("PremiumActivity : InApp Billing : inAppPackageList : " + productItems.size());
            }
            adapter = new ProductAdapter(this, productItems, itemClickListener, itemWidth);
            viewBinding.recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            onManagerReady();
            System.out.println("PremiumActivity : SkuDetailListener : Exception : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Runs on every exit, including back and completePurchase. It resets the counter to 0 when
     * online, not ad-free, the count is 2 or more and interstitialShown is false.
     */
    @Override
    public void finish() {
        System.out.println(interstitialCount);
        if (AppUtils.isNetworkAvailable(this) && !prefs.getBoolean("is_premium_ad", false)) {
            if (interstitialCount >= 2 && !interstitialShown) {
                System.out.println(interstitialCount);
                prefsEditor.putInt("premiumInterstitial", 0);
                prefsEditor.apply();
            }
        }
        super.finish();
    }

    // InApp Purchase
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Play reports every billing flow result here, through the listener set in
        // startBillingConnection.
        System.out.println("PremiumActivity : onPurchasesUpdated");
        System.out.println("PremiumActivity : onPurchasesUpdated : Response Code : " + billingResult.getResponseCode());
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                System.out.println("Service Disconnected.");
                startBillingConnection();
                // reconnects, then reports the failure as well
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                showPurchaseError();
                break;
            case BillingClient.BillingResponseCode.OK:
                // OK with a null purchase list changes nothing.
                if (purchases != null) {
                    handlePurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Offers a local restore of the selected product.
                showAlreadyPurchasedDialog();
                break;
            default:
                // user cancelled or item not owned: nothing to report
                break;
        }
    }

    void showPurchaseError() {
        if (!backPressed)
            AppUtils.showToast(this, UNEXPECTED_ERROR_IN_PURCHASE, Toast.LENGTH_LONG);
    }

    @Override
    public void onBackPressed() {
        // Set before finish so that error toasts from late billing callbacks are suppressed.
        backPressed = true;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same column rule as setupViews, but read from the new orientation. setupGrid also resets
        // productItems to the default list.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = getResources().getInteger(R.integer.spanCountPremium) - 1;
        } else {
            spanCount = getResources().getInteger(R.integer.spanCountPremium);
        }
        setupGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: preferences and billing first, then the binding, then views that read
        // both, then the counter that writes through the editor.
        super.onCreate(savedInstanceState);
        initPreferencesAndTransition();
        initBinding();
        setupViews();
        updateInterstitialCounter();
    }

    @Override
    protected void onStart() {
        // Analytics failures are only logged and never block the lifecycle.
        try {
            AppUtils.getAnalytics(this).onActivityStart(this);
            AppUtils.getAnalytics(this).trackScreenStart("InApp Purchase Page");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            AppUtils.getAnalytics(this).trackScreenEnd("InApp Purchase Page");
            AppUtils.getAnalytics(this).onActivityStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    public void initBinding() {
        // Progress stays visible until loadInAppProducts or onSkuDetailsLoaded hides it.
        viewBinding = DataBindingUtil.setContentView(this, R.layout.activity_premium_new);
        viewBinding.progressBar.setVisibility(View.VISIBLE);
        viewBinding.progressText.setVisibility(View.VISIBLE);
    }
}
