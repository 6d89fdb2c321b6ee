/*
 * Shows one subscription product from Google Play Billing and runs its purchase flow. An active
 * subscription is recorded as the boolean "upgrade1", plus a time in seconds, in the default
 * shared preferences. onCreate connects a BillingClient through initStore. Once setup succeeds,
 * getProducts loads the product details into sku and shows the price; only then can a tap get
 * through upgrade1 and subscribe to launchBillingFlow. Purchase results return to the listener
 * built in initStore, which acknowledges new purchases in handlePurchase and closes the store
 * through finishUpgrade. The static verifySubscription and subscription work without the activity,
 * using a separate client to update the stored flag from Play's purchase records.
 */
package com.raldatro.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.raldatro.notes.C;
import com.raldatro.notes.HttpUtils;
import com.raldatro.notes.R;

import java.util.ArrayList;
import java.util.List;

public class StoreActivity extends Activity {

    /**
     * Built in initStore on the application context; its listener receives the result of every
     * purchase flow started from subscribe.
     */
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Details of the single subscription product; null until getProducts gets a non-empty answer,
     * and subscribe refuses to launch a purchase while it is null.
     */
    private SkuDetails sku;

    Context context;
    SharedPreferences pref;
    private static final String TAG = "StoreActivity";
    Button sub_btn;
    IntentFilter filter = new IntentFilter();
    TextView centerTextList3;
    AlertDialog dialog = null;
    private boolean justPurchased = false;
    /**
     * True from the moment billing setup reports back, whatever its response code, until the
     * service disconnects or a purchase result arrives with code -1; subscribe checks it before
     * launching.
     */
    private boolean billingLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_store);

        context = this;

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Cleared before connecting, so a tap that arrives before setup reports back is refused
        // with a toast.
        billingLoaded = false;

        initStore();

        filter.addAction("Async");

        sub_btn = findViewById(R.id.sub_btn);

        centerTextList3 = findViewById(R.id.centerTextList3);

        findViewById(R.id.closeStore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads Play's subscription purchases without any screen and stores the outcome through
     * subscription. It does nothing when offline, when setup is not OK, or when the query returns
     * a null list. An empty list clears the flag. For each purchase whose first SKU is
     * C.products[0], a purchased but unacknowledged one is acknowledged and then enables the flag,
     * and any other purchase state clears it.
     */
    public static void verifySubscription(Context context, SharedPreferences pref)
    {
        if(!HttpUtils.isNetAvailable(context)) return;

        C.log("verifySubscription");

        // Purchases are only read here, so update events are ignored.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {


            }
        };

        BillingClient billingClient = BillingClient
                .newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // A non-OK setup result leaves the stored flag as it was.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();

                    billingClient.queryPurchasesAsync(queryPurchasesParams,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                     List<Purchase> list) {
                                    if(list == null) return;

                                    // No return follows; with an empty list the loop below simply
                                    // runs zero times.
                                    if(list.size() == 0){
                                        C.log("No active subscriptions");
                                        subscription(false, pref);
                                    }

                                    for(Purchase p : list){

                                        // Only the first SKU of each purchase is compared against
                                        // the product id.
                                        if(p.getSkus().get(0).equals(C.products[0])){
                                            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                if (!p.isAcknowledged()) {
                                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                            AcknowledgePurchaseParams.newBuilder()
                                                                    .setPurchaseToken(p.getPurchaseToken())
                                                                    .build();
                                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                                            // The flag is enabled whatever response code the
                                                            // acknowledgement returns.
                                                            subscription(true, pref);

                                                        }
                                                    });
                                                }

                                            }else{
                                                // Pending and unspecified purchase states count as
                                                // no subscription.
                                                subscription(false, pref);
                                            }
                                        }

                                        C.log( p.getOriginalJson());
                                    }

                                }
                            }
                    );
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Writes the flag and the current time in whole seconds; both branches stamp the time, so
     * "upgrade1_time" holds the last change in either direction. commit writes synchronously, so
     * the new value is stored before the caller goes on.
     */
    public static void subscription(Boolean enable, SharedPreferences pref){


        if( enable ) {

            C.log("Enable subscription");

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("upgrade1", true);
            editor.putLong("upgrade1_time", System.currentTimeMillis() / 1000 );
            editor.commit();

        }else {

            C.log("Cancel subscription");

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("upgrade1", false);
            editor.putLong("upgrade1_time", System.currentTimeMillis() / 1000 );
            editor.commit();

        }
    }

    /**
     * Creates this activity's billing client and connects it; the listener built here handles the
     * result of every flow launched by subscribe.
     */
    public void initStore()
    {
        purchasesUpdatedListener = new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                // A successful flow passes each returned purchase to handlePurchase; USER_CANCELED
                // is ignored without a message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                } else {
                    // Handle any other error codes.

                    String msg = "";

                    // The cases are the library's BillingResponseCode values. Code 0, or any code
                    // not listed, leaves msg empty and no toast is shown; for example, OK with a
                    // null purchase list arrives here as 0.
                    switch(billingResult.getResponseCode()){
                        case -3: msg = getResources().getString(R.string.i1); break;
                        case -2: msg = "Requested feature is not supported by Play Store on the current device."; break;
                        // -1 is a lost service connection, so billingLoaded is cleared and
                        // subscribe refuses further purchases while it stays false.
                        case -1: msg = "Requested product is not available for purchase."; billingLoaded = false; break;
                        case  0: msg = ""; break;
                        case  2: msg = getResources().getString(R.string.i1); break;
                        case  3: msg = "Billing API version is not supported for the type requested"; break;
                        case  4: msg = "Requested product is not available for purchase."; break;
                        case  5: msg = "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest."; break;
                        case  6: msg = "Fatal error during the API action."; break;
                        // An already-owned item counts as a completed upgrade: finishUpgrade saves
                        // the flag and calls finish before this toast is shown.
                        case  7: finishUpgrade(); msg = "Failure to purchase since item is already owned."; break;
                        case  8: msg = "Failure to consume since item is not owned."; break;
                    }

                    if(!msg.isEmpty()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                }
            }
        };

        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Set even when setup fails; in that case getProducts is skipped, so subscribe is
                // stopped later by its null sku check.
                billingLoaded = true;

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    getProducts();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

                // No reconnect is started here, so billingLoaded stays false until another setup
                // callback arrives.
                billingLoaded = false;
            }
        });
    }

    /**
     * Acts only on purchased purchases that are not yet acknowledged. It acknowledges the token,
     * and once the callback runs, with any response code, it saves the flag and closes the store.
     * Pending and already-acknowledged purchases are only logged.
     */
    void handlePurchase(Purchase purchase)
    {

        C.log("handlePurchase: " + purchase.getOriginalJson());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        finishUpgrade();
                    }
                });
            }
        }
    }




    /**
     * Asks Play for details of the one subscription product C.products[0]. A null or empty answer
     * shows the loading toast and leaves sku null, which keeps subscribe from launching. Otherwise
     * the first entry is kept and shown as its price, a slash, then the period label from
     * R.string.store8.
     */
    public void getProducts(){

        C.log("StoreActivity getProducts");

        List<String> skuList = new ArrayList<> ();
        skuList.add(C.products[0]);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {

                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {



                        C.log("StoreActivity "+billingResult.getResponseCode() );

                        if(skuDetailsList == null) {
                            C.log("StoreActivity null");
                            Toast.makeText(context, getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(skuDetailsList.size() == 0) {
                            C.log("StoreActivity 0");
                            Toast.makeText(context, getResources().getString(R.string.loading) , Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Process the result.
                        sku = skuDetailsList.get(0);

                        C.log("StoreActivity " + sku.getPrice() + "/" + getResources().getString(R.string.store8));

                        centerTextList3.setText(sku.getPrice()  + "/" + getResources().getString(R.string.store8));


                    }
                });


    }

    @Override
    public void onResume() {
        super.onResume();

        // An already subscribed user is sent straight out; finishUpgrade saves the flag again with
        // a fresh time and finishes.
        if(pref.getBoolean("upgrade1", false)){
            finishUpgrade();
        }

        // Checked on every resume, not only the first; without a network the store closes after a
        // long toast.
        if(!HttpUtils.isNetAvailable(context)){

            Toast.makeText(context, getResources().getString(R.string.i1), Toast.LENGTH_LONG).show();

            finish();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    /**
     * Launches the purchase flow for sku after a chain of guards. A repeat tap within 5 seconds is
     * dropped silently. An existing subscription, no network, billing not set up or product
     * details not loaded each end with a toast. The outcome arrives later at the listener from
     * initStore; the result returned here is only logged.
     */
    private void subscribe()
    {
        long time = System.currentTimeMillis() / 1000;
        long lastSubscribeTime = pref.getLong("last_subscribe_time", 0);

        // Times are whole seconds: with 997 stored and a tap at 1000 the gap is 3, so the tap is
        // dropped. The default 0 lets the first tap through.
        if(time - lastSubscribeTime < 5) return;

        // Saved before the remaining checks, so even a tap refused below blocks another for 5
        // seconds.
        pref.edit().putLong("last_subscribe_time", time).apply();

        if(pref.getBoolean("upgrade1", false)){

            Toast.makeText(context, getResources().getString(R.string.upgrade_success), Toast.LENGTH_LONG).show();

            return;
        }

        if(!HttpUtils.isNetAvailable(context)){

            Toast.makeText(context, getResources().getString(R.string.i1), Toast.LENGTH_LONG).show();

            return;

        }

        if (!billingLoaded) {
            Toast.makeText(context, getResources().getString(R.string.i2), Toast.LENGTH_LONG).show();
            return;
        }

        // billingLoaded can be true while sku is still null, for example when setup failed or the
        // product query returned nothing.
        if(billingClient == null || sku == null){
            Toast.makeText(context, getResources().getString(R.string.i2), Toast.LENGTH_LONG).show();
            return;
        }

        C.log("subscribing" + sku.getDescription());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);

        C.log(""+billingResult.getResponseCode());

    }

    /**
     * Takes a View to match the signature of a layout click handler; it only forwards to
     * subscribe.
     */
    public void upgrade1(View view)
    {

        subscribe();
    }

    /**
     * Shared exit for a new or already held subscription: toast, save the flag with the current
     * time, close the activity. Reached from onResume, from handlePurchase's acknowledgement, and
     * from response code 7.
     */
    private void finishUpgrade(){

        Toast.makeText(context, getResources().getString(R.string.upgrade_success), Toast.LENGTH_LONG).show();

        subscription(true, pref);

        finish();
    }


}
