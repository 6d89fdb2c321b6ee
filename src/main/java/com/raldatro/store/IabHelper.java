package com.raldatro.store;

import android.content.Context;

import com.raldatro.notes.C;

import java.util.List;

/**
 * STAND-IN for the older in-app billing helper. The Play billing service behind it is not part of
 * this build, so this helper always answers unpaid: setup reports billing unavailable (response
 * 3), and an inventory query reports the same with an empty Inventory.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String[] RESPONSES = {
            "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"};

    boolean debugLogging = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (debugLogging) C.log("IabHelper: no billing service");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on this device."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Inventory not available."), new Inventory());
    }

    /** A description of a billing response code. */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSES.length)
            return code + ":" + RESPONSES[code];
        return code + ":Unknown response";
    }
}
