// Stand-in for the Google Play billing service (not available here), for tests. It answers as an
// account that has paid for nothing: no purchases are owned and every buy ends as cancelled by the
// user (response 1). Only a test's own call to payForTest makes it answer paid for one item. A test
// hands it to the app as the binder of the billing service connection.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StandInBillingService extends Binder implements IInAppBillingService {
    private final Context context;
    /** Items the test paid for, each with the key that signs its purchases (null: no signature). */
    private final Map<String, PrivateKey> paid = new LinkedHashMap<>();
    /** Owned purchases by item: {purchase JSON, signature, token}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int buyCount;

    public StandInBillingService(Context context) {
        this.context = context;
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * For tests only: the account pays for sku. From now on the item is owned (getPurchases lists it)
     * and a buy of it succeeds. Its purchase JSON is signed with signingKey (SHA1withRSA, Base64), or
     * carries an empty signature when signingKey is null.
     */
    public synchronized void payForTest(String sku, PrivateKey signingKey) {
        paid.put(sku, signingKey);
        own(sku, "");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        // An unpaid item gives 1 and no BUY_INTENT, and an owned item buys again; Play gives a buy
        // intent, or 7 when the item is already owned.
        if (!paid.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 1);
            return answer;
        }
        // The buy intent carries its own result: the activity gets it back as the data of a
        // successful purchase.
        String[] purchase = own(sku, developerPayload);
        Intent result = new Intent("com.android.vending.billing.StandInPurchase")
            .putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", purchase[0])
            .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT",
            PendingIntent.getActivity(context, ++buyCount, result, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        // type and continuationToken are ignored here, so all owned items come on one page,
        // whereas Play filters by type.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[2].equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        // 8: the item is not owned.
        return 8;
    }

    /** Records a new purchase of sku as owned and returns it. */
    private String[] own(String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("packageName", context.getPackageName());
        fields.put("productId", sku);
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseState", 0);
        fields.put("developerPayload", developerPayload);
        fields.put("purchaseToken", token);
        String json = new JSONObject(fields).toString();
        String[] purchase = {json, sign(json, paid.get(sku)), token};
        owned.put(sku, purchase);
        return purchase;
    }

    private static String sign(String json, PrivateKey key) {
        if (key == null) {
            return "";
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The test's signing key cannot sign: " + e);
        }
    }
}
