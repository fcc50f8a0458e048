// Stand-in for Play's billing service, which is not rebuilt: a store that lists products and
// keeps owned purchases. Its purchase screen answers unpaid; only a test's own call pays.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String> details = new LinkedHashMap<String, String>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** The store lists this product. */
    public void addProduct(String sku, String price, String title) throws JSONException {
        // Details carry four keys here; Play's JSON also includes description and
        // price_currency_code.
        details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("title", title).toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (details.containsKey(sku)) list.add(details.get(sku));
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", list);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!details.containsKey(sku)) return response(4);
        Intent screen = new Intent(PURCHASE_SCREEN).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle result = response(0);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(0);
        // Only INAPP_PURCHASE_DATA_LIST is given, with type and token ignored; Play also returns
        // INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? 8 : 0;
    }

    /**
     * The purchase screen's answer to the screen intent: unpaid gives RESPONSE_CODE 1 (the caller
     * returns RESULT_CANCELED); paid gives the purchase data, and the purchase is then owned.
     */
    public Intent answer(Intent screen, boolean paid) throws JSONException {
        if (!paid) return new Intent().putExtra("RESPONSE_CODE", 1);
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("productId", screen.getStringExtra("sku")).put("purchaseToken", token)
                .put("developerPayload", screen.getStringExtra("developerPayload")).toString();
        owned.put(token, data);
        // The paid reply has no INAPP_DATA_SIGNATURE, and its data lacks orderId, purchaseTime and
        // purchaseState, all of which Play's screen returns.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
    }

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
