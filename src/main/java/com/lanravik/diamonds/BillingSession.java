package com.lanravik.diamonds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The session with the Play billing service (API version 3). GameActivity binds the service and
 * PurchaseHandler starts purchase flows; this class runs one asynchronous operation at a time
 * (purchase, query or consume), checks purchase signatures against the public key, and reports
 * query and consume results on the main thread.
 */
final class BillingSession {
    boolean setupDone;
    boolean disposed;
    ServiceConnection serviceConnection;
    Context context;
    /**
     * Guards asyncInProgress and asyncOperation.
     */
    final Object lock = new Object();
    boolean asyncInProgress;
    boolean disposeRequested;
    IInAppBillingService service;
    boolean subscriptionsSupported;
    int requestCode;
    PurchaseCallback purchaseListener;
    String purchaseItemType;

    private final String publicKey;
    /**
     * Empty while no operation runs.
     */
    private String asyncOperation = "";
    /**
     * Query and consume results are posted to the main looper through this handler.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    BillingSession(Context context, String publicKey) {
        // The application context, so the session does not hold an activity.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("The billing session was disposed.");
        }
    }

    void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up; cannot run " + operation + ".");
        }
    }

    /**
     * Each start that succeeds must be matched by one flagEndAsync, or every later start throws.
     */
    void startAsyncOperation(String operation) throws BillingException {
        synchronized (lock) {
            if (asyncInProgress) {
                throw new BillingException("Cannot start " + operation + " while " + asyncOperation + " runs.");
            }
            asyncOperation = operation;
            asyncInProgress = true;
        }
    }

    /**
     * Ends the running asynchronous operation, and disposes of the session when that was requested
     * meanwhile.
     */
    void flagEndAsync() {
        synchronized (lock) {
            asyncOperation = "";
            asyncInProgress = false;
            if (disposeRequested) {
                try {
                    // dispose takes the same lock again, which Java allows, and finds
                    // asyncInProgress false, so its BillingException cannot reach here.
                    dispose();
                } catch (BillingException ignored) {
                }
            }
        }
    }

    /**
     * Consumes the purchases on a worker thread, then reports on the main thread: the first
     * purchase's result to single, all results to list (either may be null). The caller has already
     * started the "consume" operation; this ends it.
     */
    void consumeAsync(final List<Purchase> purchases, final BillingCallback single, final ListCallback list) {
        new Thread(() -> {
            final List<BillingResult> results = new ArrayList<>();
            for (Purchase purchase : purchases) {
                results.add(consume(purchase));
            }
            // Ended before the report is posted, so a listener may start the next operation.
            flagEndAsync();
            // A dispose requested during the run has happened in flagEndAsync by now, and then
            // nothing is reported.
            if (!disposed) {
                mainThread.post(() -> {
                    if (single != null) {
                        // single needs at least one purchase; with an empty list get(0) throws on
                        // the main thread.
                        single.onConsumeFinished(purchases.get(0), results.get(0));
                    }
                    if (list != null) {
                        list.onConsumeFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private BillingResult consume(Purchase purchase) {
        // An empty token gives -1007, "Missing token" in getResponseDesc; the service is not
        // asked.
        if (purchase.token.length() == 0) {
            return new BillingResult(-1007, "The purchase of " + purchase.sku + " has no token.");
        }
        try {
            int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
            return new BillingResult(response, response == 0 ? "Consumed " + purchase.sku : "Could not consume " + purchase.sku);
        } catch (Exception e) {
            return new BillingResult(-1001, "Remote exception while consuming " + purchase.sku);
        }
    }

    /**
     * Queries the owned in-app purchases on a worker thread and reports them on the main thread.
     *
     * @throws BillingException when another asynchronous operation is running.
     */
    void queryPurchasesAsync(final PurchasesListener listener) throws BillingException {
        // Both checks throw IllegalStateException before the operation is marked running, so
        // nothing is left to end.
        checkNotDisposed();
        checkSetupDone("queryPurchases");
        startAsyncOperation("queryPurchases");
        new Thread(() -> {
            final Inventory inventory = new Inventory();
            final BillingResult result = queryPurchases(inventory);
            flagEndAsync();
            // listener may be null; the query then runs with no report.
            if (!disposed && listener != null) {
                mainThread.post(() -> listener.onPurchasesQueried(result, inventory));
            }
        }).start();
    }

    /**
     * Adds every owned purchase, page by page, to the inventory. Signatures are not checked here;
     * callers check each purchase with isValidPurchase.
     */
    private BillingResult queryPurchases(Inventory inventory) {
        String continuation = null;
        try {
            // The first page is asked with a null token; pages follow while the answer carries a
            // non-empty one.
            do {
                Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", continuation);
                int response = getResponseCode(owned);
                if (response != 0) {
                    return new BillingResult(response, "Error querying owned items.");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Missing lists give -1002, "Bad response" in getResponseDesc.
                if (data == null || signatures == null) {
                    return new BillingResult(-1002, "Owned items answer lacks its lists.");
                }
                for (int i = 0; i < data.size(); i++) {
                    // Data and signatures are paired by index.
                    inventory.addPurchase(new Purchase("inapp", data.get(i), signatures.get(i)));
                }
                continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuation != null && continuation.length() > 0);
        } catch (JSONException e) {
            // Purchases added before an error stay in the inventory.
            return new BillingResult(-1002, "Could not read a purchase.");
        } catch (Exception e) {
            return new BillingResult(-1001, "Remote exception while querying owned items.");
        }
        return new BillingResult(0, "Inventory refresh successful.");
    }

    /**
     * @return True when the purchase JSON carries a valid SHA1withRSA signature by the public key
     *         (Base64 of an X.509 key). An empty or unreadable key or signature gives false.
     */
    boolean isValidPurchase(Purchase purchase) {
        try {
            // The key is decoded on every call; a null or unreadable key or signature ends in the
            // catch and gives false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Crypto.decode(publicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON exactly as received.
            verifier.update(purchase.json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Crypto.decode(purchase.signature));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ends a purchase flow started with this request code and reports it to purchaseListener.
     *
     * @return False when the result belongs to another request.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the other checks, so results for other request codes pass through even
        // after disposal.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Ended before the listener runs, so the listener may start a consume at once.
        flagEndAsync();
        BillingResult result;
        Purchase purchase = null;
        // An intent without RESPONSE_CODE counts as 0.
        int response = data == null ? 0 : getResponseCode(data.getExtras());
        if (data == null) {
            result = new BillingResult(-1002, "No data in the purchase result.");
        } else if (resultCode == Activity.RESULT_OK && response == 0) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                purchase = json == null || signature == null ? null : new Purchase(purchaseItemType, json, signature);
            } catch (JSONException e) {
                purchase = null;
            }
            // Readable JSON with a bad signature also gives -1003, "Verification failed" in
            // getResponseDesc.
            if (purchase == null || !isValidPurchase(purchase)) {
                purchase = null;
                result = new BillingResult(-1003, "The purchase is unreadable or its signature is not valid.");
            } else {
                result = new BillingResult(0, "Success");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new BillingResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // -1005 matches "User canceled" in getResponseDesc.
            result = new BillingResult(-1005, "User canceled.");
        } else {
            result = new BillingResult(-1006, "Unknown purchase response.");
        }
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Unbinds the service and ends the session.
     *
     * @throws BillingException when an asynchronous operation is running.
     */
    void dispose() throws BillingException {
        // Only the check runs under the lock; the teardown after it does not.
        synchronized (lock) {
            if (asyncInProgress) {
                throw new BillingException("Cannot dispose while " + asyncOperation + " runs.");
            }
        }
        setupDone = false;
        // The service is unbound only with a connection, a service and a context; disposed is set
        // in every case.
        if (serviceConnection != null && service != null && context != null) {
            context.unbindService(serviceConnection);
        }
        disposed = true;
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * The developer payload sent with a buy: the item type and id.
     */
    String createPayload(String type, String sku) {
        return type + ":" + sku;
    }

    /**
     * @return RESPONSE_CODE of the bundle; a missing code means 0 (OK).
     */
    static int getResponseCode(Bundle bundle) {
        // A null bundle counts as 0.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        // A code of any other type, e.g. the String "0", throws.
        throw new IllegalArgumentException("Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
    }

    /**
     * @return The code with a short description, e.g. "1:User canceled".
     */
    static String getResponseDesc(int code) {
        String[] service = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
        String[] session = {"Error", "Remote exception", "Bad response", "Verification failed",
            "Send intent failed", "User canceled", "Unknown purchase response", "Missing token",
            "Unknown error", "Subscriptions not available", "Invalid consumption attempt"};
        // 7 gives "7:Item already owned", 9 gives "9:Unknown".
        if (code >= 0 && code < service.length) {
            return code + ":" + service[code];
        }
        // -1000 to -1010 map to session: -1003 gives "-1003:Verification failed", -1011 gives
        // "-1011:Unknown".
        if (code <= -1000 && code > -1000 - session.length) {
            return code + ":" + session[-1000 - code];
        }
        return code + ":Unknown";
    }
}
