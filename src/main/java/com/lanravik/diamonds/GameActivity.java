/*
 * Hosts a game session inside an Android activity and routes lifecycle callbacks, key events,
 * activity results, in-app billing and interstitial ads to it and to the current scene of
 * SceneManager. onCreate calls the subclass's initGame before it reads layoutResId, viewId,
 * prefsKey, billingEnabled, adsEnabled and adUnitId, and applySettings later dereferences
 * gameSession, so all of these must be set by then. It then binds the billing service, creates and
 * loads the ad, builds the SceneManager and copies session strings into local fields. Purchase
 * queries store an Inventory in purchaseInventory, and consumePurchases reads it once, consumes
 * menu items, sets ownership for dialog items and clears it.
 */
package com.lanravik.diamonds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.FutureTask;

/**
 * The main activity for the Android game.
 * This is the entry point for the application and handles the game lifecycle,
 * including billing, advertisements, and hardware interactions.
 */
public abstract class GameActivity extends Activity implements Callback {

    // Singleton instances
    public static GameActivity instance;
    /**
     * Holds the activity that the newest construction replaced, so onCreate can destroy that
     * activity's session before ending the process.
     */
    private static GameActivity previousInstance;
    /**
     * Set near the end of onCreate, so a non-null value on a later onCreate means an earlier
     * activity in this process already got that far, which triggers the shutdown path.
     */
    public static AssetManager assets;

    // Encrypted billing key and the key used to decrypt it
    public static String encryptedKey;
    /**
     * Key bytes passed to Crypto.decrypt in onCreate to turn encryptedKey into the public key
     * handed to BillingSession.
     */
    private static final byte[] keyBytes = "KEY_PLACEHOLDER".getBytes();

    // Core components
    public GameSurfaceView gameView;
    public Midlet gameSession;

    // Metadata and configuration
    public String subtitle;
    public int counter;
    public String author;
    public String version;
    public String theme;
    public String language;
    public String region;
    public String homeUrl;
    public String sourceCode;
    public String changelog;
    public String helpUrl;
    public String privacyUrl;
    public String shareText;
    public String supportEmail;
    public String storeUrl;
    public String menuLabel;
    public String title;
    /**
     * Ads are created, loaded and shown only while this is true and adUnitId is non-empty.
     */
    public boolean adsEnabled;
    public boolean soundEnabled;
    public boolean skipResume;
    public boolean billingEnabled;
    /**
     * Read by onCreate right after initGame, for setContentView and findViewById respectively.
     */
    public int layoutResId;
    public int viewId;
    public String prefsKey;
    // Texts of the porting layer's Android dialogs
    public String positiveText;
    public String negativeText;
    public String retryText;
    public String errorTitle;
    public String errorMessage;
    public String listTitle;

    // Advertisement related data
    InterstitialAd interstitialAd;
    /**
     * Set to the creation time of the ad in onCreate; showInterstitial proceeds only when this is
     * zero or not later than the current time.
     */
    long lastAdTime;
    public String adUnitId;
    public String testDeviceId;
    /**
     * True from onPause until the next onResume or onDestroy.
     */
    public boolean activityPaused;
    CallbackReceiver purchaseReceiver;

    // Billing and Purchase management
    public BillingSession billingHelper;
    /**
     * Flat array of label and value pairs: each even index is a label and the next odd index its
     * value, so the length must be even or the lookups read past the end.
     */
    private String[] skuPairs;
    /**
     * Even index of the pair whose label is the Midlet.EMPTY object itself, or -1; it splits the
     * pairs into a group before and a group after it.
     */
    private int skuIndex = -1;
    /**
     * Filled by PurchaseFinishedListener from a purchase query and cleared by consumePurchases
     * after one pass.
     */
    Inventory purchaseInventory = null;
    final PurchasesListener purchaseListener = new PurchaseFinishedListener(this);
    private ListCallback consumeListener = new ShowInterstitialTaskListener(this);
    final BillingCallback queryListener = new ActivityBillingCallback(this);
    public PurchaseCallback purchaseUpdateListener = new ActivityPurchaseCallback(this);

    /**
     * Constructor to maintain a reference to the active instance.
     */
    public GameActivity() {
        // A new construction keeps the older activity so the shutdown path in onCreate can still
        // reach its session.
        if (instance != null) {
            previousInstance = instance;
        }
        instance = this;
    }

    /**
     * Consumes purchases for items that are held by the user
     * and updates the ownership of the other items.
     */
    final void consumePurchases() {
        // Without a stored inventory there is no query result to process, so the method does
        // nothing.
        if (gameSession != null && purchaseInventory != null) {
            try {
                Midlet session = gameSession;
                List<Purchase> purchasesToConsume = new ArrayList<>();
                // Menu items with a valid purchase are gathered so they can be consumed in a
                // single asynchronous call.
                for (int i = 0; i < session.menuItems.size(); i++) {
                    String sku = session.menuItems.valueAt(i);
                    Purchase purchase = purchaseInventory.getPurchase(sku);
                    if (purchase != null && billingHelper.isValidPurchase(purchase)) {
                        purchasesToConsume.add(purchase);
                    }
                }
                if (purchasesToConsume.size() > 0) {
                    BillingSession helper = billingHelper;
                    ListCallback listener = consumeListener;
                    // The helper is checked for disposal and the operation registered under the
                    // "consume" label before consumeAsync starts; the result goes to
                    // consumeListener.
                    helper.checkNotDisposed();
                    helper.startAsyncOperation("consume");
                    helper.consumeAsync(purchasesToConsume, null, listener);
                }
                // Dialog items are not consumed; their ownership flag follows the validity of the
                // purchase, and items with no purchase in the inventory keep their current flag.
                for (int i = 0; i < session.dialogs.size(); i++) {
                    String sku = session.dialogs.valueAt(i);
                    Purchase purchase = purchaseInventory.getPurchase(sku);
                    if (purchase != null) {
                        if (!billingHelper.isValidPurchase(purchase)) {
                            gameSession.setItemOwned(session.dialogs.keyAt(i), false);
                        } else {
                            gameSession.setItemOwned(session.dialogs.keyAt(i), true);
                        }
                    }
                }
                // Clearing the inventory stops the same result being processed twice; if an
                // exception is thrown earlier it stays set until the next successful pass.
                purchaseInventory = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads an advertisement request.
     */
    final void requestAd() {
        // Same condition under which onCreate creates interstitialAd, so the ad object exists
        // whenever this branch runs after onCreate.
        if (adsEnabled && adUnitId != null && adUnitId.length() > 0) {
            AdRequest.Builder builder = new AdRequest.Builder();
            if (testDeviceId != null && testDeviceId.length() > 0) {
                builder.addTestDevice(testDeviceId);
            }
            AdRequest request = builder.build();
            interstitialAd.loadAd(request);
        }
    }

    /**
     * Appends the paired value to a label if the label is found in the pairs.
     *
     * @param label The label to look up.
     * @return The label with its paired value, or the label itself.
     */
    public final String withPairValue(String label) {
        // Linear scan over the labels that skips the marker pair; for example with pairs
        // {"a","1",EMPTY,"x","b","2"} and skuIndex 2, "b" gives "b/2" and an unknown label comes
        // back unchanged.
        if (skuPairs != null) {
            int length = skuPairs.length;
            for (int i = 0; i < length; i += 2) {
                if ((skuIndex == -1 || i != skuIndex) && skuPairs[i].equals(label)) {
                    return label + "/" + skuPairs[i + 1];
                }
            }
        }
        return label;
    }

    /**
     * Abstract method for specific game initialization.
     */
    public abstract void initGame();

    /**
     * Launches the contact picker activity.
     *
     * @param requestCode The request code for the result.
     */
    public final void pickContact(int requestCode) {
        // The request code picks the branch in onActivityResult; codes 2 and 3 are handled by a
        // ContactPicker scene.
        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Applies the game settings from the Midlet session.
     *
     * @param task Not used.
     */
    public void applySettings(Runnable task) {
        // Copies session strings into the activity as they stand; gameSession must be non-null
        // here or this line throws.
        this.subtitle = this.gameSession.appId;
        this.version = this.gameSession.appName;
        this.author = this.gameSession.appVersion;
        this.homeUrl = this.gameSession.vendor;
        this.helpUrl = this.gameSession.clientId;
        this.privacyUrl = this.gameSession.trialPrefix;
        this.supportEmail = this.gameSession.trialSuffix;
        this.shareText = this.gameSession.buyPrefix;
        this.storeUrl = this.gameSession.buySuffix;
        this.menuLabel = this.gameSession.title;
        this.language = this.gameSession.smsPrefix;
        String smsSuffix = this.gameSession.smsSuffix;
        this.region = this.gameSession.smsPaidPrefix;
        this.theme = this.gameSession.smsPaidSuffix;
        this.sourceCode = this.gameSession.smsPaidTail;
        this.changelog = this.gameSession.neutralLabel;
        this.skuPairs = this.gameSession.labels;
        // Reset before the scan so a previous marker position never survives a settings change.
        this.skuIndex = -1;

        if (this.skuPairs != null) {
            int length = this.skuPairs.length;
            for (int i = 0; i < length; i += 2) {
                // Reference comparison: only the very Midlet.EMPTY object marks the split, and an
                // equal string built elsewhere does not.
                if (this.skuPairs[i] == Midlet.EMPTY) {
                    this.skuIndex = i;
                    break;
                }
            }
        }
        this.soundEnabled = this.gameSession.paused;
        this.skipResume = this.gameSession.started;
    }

    /**
     * Joins the pairs before the marker into a string.
     *
     * @return A string containing those pairs separated by commas.
     */
    public final String joinPairs() {
        // Builds label/value entries for the pairs before the marker; with skuIndex -1 the loop
        // does not run and the result is empty.
        String result = "";
        if (this.skuPairs != null) {
            int stopAt = this.skuIndex;
            for (int i = 0; i < stopAt; i += 2) {
                result = result + this.skuPairs[i] + "/" + this.skuPairs[i + 1];
                result = result + ", ";
            }
        }
        // Strips the trailing separator; for pairs {"a","1","b","2",EMPTY,"x"} and skuIndex 4 the
        // text "a/1, b/2, " becomes "a/1, b/2".
        return result.length() > 2 ? result.substring(0, result.length() - 2) : "";
    }

    /**
     * Checks if a SKU exists after the skip marker.
     *
     * @param label The SKU label to check.
     * @return True if found after the skip marker.
     */
    public final boolean matchesAfterMarker(String label) {
        // Without a marker no label can be after it, so the answer is false.
        if (this.skuPairs != null && this.skuIndex != -1) {
            boolean result = false;
            int length = this.skuPairs.length;
            for (int i = 0; i < length; i += 2) {
                // The last matching label decides the result; with the marker at index 2 and "b"
                // at index 4, "b" gives true, while a label at index 0 gives false.
                if (i != this.skuIndex && this.skuPairs[i].equals(label)) {
                    result = i >= this.skuIndex;
                }
            }
            return result;
        }
        return false;
    }

    @Override
    public final void onFired() {
        // Refreshes purchases; the result reaches purchaseListener, which stores the inventory and
        // calls consumePurchases.
        if (this.billingHelper != null) {
            try {
                this.billingHelper.queryPurchasesAsync(this.purchaseListener);
            } catch (BillingException ignored) {
            }
        }
    }

    /**
     * Runs the interstitial task on the UI thread and reports its outcome.
     *
     * @return True if the task reported success.
     */
    public final boolean showInterstitial() {
        // Returns false without touching the UI thread when ads are off or the timer check fails.
        boolean ready = false;
        if (this.adsEnabled && this.adUnitId != null && this.adUnitId.length() > 0) {
            long now = System.currentTimeMillis();
            if (this.lastAdTime == 0 || this.lastAdTime <= now) {
                // runOnUiThread runs the task at once when already on the UI thread and posts it
                // otherwise, and get() blocks the caller until it has run; a result of 1 counts as
                // success and any exception counts as failure.
                FutureTask<Integer> task = new FutureTask<>(new ShowInterstitialTask(this));
                runOnUiThread(task);
                try {
                    if ((task.get()).intValue() == 1) {
                        ready = true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return ready;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SceneManager.instance != null) {
            // Image pick result: the bitmap is copied into a canvas sized for the scene and the
            // scene is told the outcome.
            if (requestCode == 1 && SceneManager.instance.currentScene instanceof ImageScreen) {
                ImageScreen scene = (ImageScreen) SceneManager.instance.currentScene;
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(GameActivity.instance.getContentResolver(), imageUri);
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // A scene still at its 1 by 1 default takes the bitmap's own size;
                        // otherwise a bitmap larger than the scene on either side is fitted inside
                        // it with its aspect kept.
                        if (scene.width == 1 && scene.height == 1) {
                            scene.width = w;
                            scene.height = h;
                        } else if (w > scene.width || h > scene.height) {
                            // For a 100 by 100 scene and a 400 by 200 bitmap, 100*400 exceeds
                            // 100*200, so height becomes 100*200/400 = 50, giving 100 by 50;
                            // integer division truncates.
                            if (scene.height * w > scene.width * h) {
                                scene.height = (scene.width * h) / w;
                            } else {
                                scene.width = (scene.height * w) / h;
                            }
                        }
                        scene.canvas = BitmapWrapper.create(scene.width, scene.height);
                        // The bitmap is drawn scaled into the full scene rectangle, so a bitmap
                        // smaller than a set scene size is stretched to fill it.
                        scene.canvas.getCanvasDrawer().canvas.drawBitmap(bitmap, null, new Rect(0, 0, scene.width, scene.height), null);
                    } catch (FileNotFoundException e) {
                        // Each failure leaves the canvas null, and notifyChanged below still runs
                        // so the scene learns the result.
                        scene.canvas = null;
                        e.printStackTrace();
                    } catch (IOException e2) {
                        scene.canvas = null;
                        e2.printStackTrace();
                    } catch (OutOfMemoryError e3) {
                        scene.canvas = null;
                        e3.printStackTrace();
                    }
                    ImageScreen.notifyChanged();
                } else {
                    // A cancelled or failed pick is reported as command 3 instead of a change.
                    ImageScreen.notifyCommand(3);
                }
            } else if (requestCode == 2 && SceneManager.instance.currentScene instanceof ContactPicker) {
                ContactPicker picker = (ContactPicker) SceneManager.instance.currentScene;
                // Codes 2 and 3 differ only in the callback given to the picker.
                picker.handleActivityResult(resultCode, data, new ContactCallback(Objects.requireNonNull(picker)));
            } else if (requestCode == 3 && SceneManager.instance.currentScene instanceof ContactPicker) {
                ContactPicker picker = (ContactPicker) SceneManager.instance.currentScene;
                picker.handleActivityResult(resultCode, data, new DialogController(Objects.requireNonNull(picker)));
            } else if (requestCode == 4 && SceneManager.instance.currentScene instanceof InputScene) {
                InputScene input = (InputScene) SceneManager.instance.currentScene;
                try {
                    if (PhotoCapture.getInstance() != null) {
                        PhotoCapture.handleResult(resultCode, data, input);
                    }
                } catch (GameException e4) {
                    // A failed capture reaches the scene as a key press with the largest int
                    // value.
                    input.onKeyPressed(Integer.MAX_VALUE);
                }
            } else if (requestCode == 5 && SceneManager.instance.currentScene instanceof InputScene) {
                // Code 5 is forwarded to the billing helper, and only while an InputScene is
                // current; helper errors are ignored.
                if (billingHelper != null) {
                    try {
                        billingHelper.handleActivityResult(requestCode, resultCode, data);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent();
        super.onCreate(savedInstanceState);

        /*
          An earlier instance has already run: shut its session down and end the process.
         */
        if (assets != null) {
            try {
                // If previousInstance is null the NullPointerException is caught, and the process
                // is ended either way.
                previousInstance.gameSession.destroyApp();
            } catch (Exception ignored) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Must come first, since the lines after it read the fields the subclass sets.
        this.initGame();
        setContentView(this.layoutResId);
        // The preferences must be in place before countRecords reads the store named by prefsKey.
        RecordStore.preferences = getSharedPreferences("RMS", 0);
        RecordStore.countRecords(this.prefsKey);

        if (this.billingEnabled) {
            if (encryptedKey != null && encryptedKey.length() != 0) {
                // The stored key text is decoded to bytes, decrypted with keyBytes and read back
                // as a string for BillingSession.
                byte[] encrypted = Crypto.decode(encryptedKey);
                String keyString = new String(keyBytes);
                byte[] decrypted = Crypto.decrypt(encrypted, keyString.getBytes());
                String publicKey = new String(decrypted);
                this.billingHelper = new BillingSession(this, publicKey);
                try {
                    BillingSession helper = this.billingHelper;
                    SetupListener listener = new BillingSetupListener(this);
                    // Starts the helper setup inline: a helper that is already set up throws, and
                    // that exception is swallowed by the catch below.
                    helper.checkNotDisposed();
                    if (helper.setupDone) {
                        throw new IllegalStateException("IAB helper is already set up.");
                    }
                    helper.serviceConnection = new BillingServiceConnection(helper, listener);
                    Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    billingIntent.setPackage("com.android.vending");
                    List<ResolveInfo> resolveInfo = helper.context.getPackageManager().queryIntentServices(billingIntent, 0);
                    // When no service answers the bind intent, the listener gets a failure result
                    // at once instead of a service connection.
                    if (resolveInfo == null || resolveInfo.isEmpty()) {
                        listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
                    } else {
                        // On a successful bind, BillingSetupListener registers the purchase
                        // receiver and queries purchases.
                        helper.context.bindService(billingIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (this.adsEnabled && this.adUnitId != null && this.adUnitId.length() > 0) {
            // Starts the ad timer that showInterstitial compares against.
            this.lastAdTime = System.currentTimeMillis();
            this.interstitialAd = new InterstitialAd(this);
            this.interstitialAd.setAdUnitId(this.adUnitId);
            this.interstitialAd.setAdListener(new ImageBuilder(this));
            this.requestAd();
        }

        this.gameView = (GameSurfaceView) findViewById(this.viewId);
        // From here on a repeated onCreate in this process takes the shutdown path.
        assets = getAssets();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SceneManager.instance = new SceneManager();
        this.applySettings(null);

        if (this.billingEnabled) {
            // Does nothing unless a purchase query has already stored an inventory.
            this.consumePurchases();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.activityPaused = false;

        if (this.gameSession != null) {
            try {
                this.gameSession.destroyApp();
            } catch (Exception ignored) {
            }
        }

        // The receiver exists only after a successful billing setup, so it is unregistered only
        // then and cleared to prevent a second unregister.
        if (this.purchaseReceiver != null) {
            unregisterReceiver(this.purchaseReceiver);
            this.purchaseReceiver = null;
        }

        if (this.billingHelper != null) {
            BillingSession helper = this.billingHelper;
            // Under the helper's lock, a running async operation only flags disposal for later;
            // otherwise the helper is disposed now.
            synchronized (helper.lock) {
                if (helper.asyncInProgress) {
                    helper.disposeRequested = true;
                } else {
                    try {
                        helper.dispose();
                    } catch (BillingException ignored) {
                    }
                }
            }
            this.billingHelper = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent kEvent) {
        // Volume keys go to the system so volume control keeps working.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, kEvent);
        }

        if (SceneManager.instance == null) {
            return false;
        }

        // Repeated key events are swallowed without reaching the scene.
        if (kEvent.getRepeatCount() == 0) {
            Scene scene = SceneManager.instance.currentScene;
            if (scene instanceof InputScene) {
                InputScene inputScene = (InputScene) scene;
                int keyData;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Directional keys map to -1 to -5 and other keys to their Unicode
                        // character; a key with no character yields 0 and is not delivered.
                        keyData = -1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        keyData = -2;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        keyData = -3;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        keyData = -4;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        keyData = -5;
                        break;
                    default:
                        keyData = kEvent.getUnicodeChar();
                        break;
                }
                if (keyData != 0) {
                    inputScene.onKeyPressed(keyData);
                }
            } else {
                // Outside an InputScene the key is reported unhandled so the system can act on it.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent kEvent) {
        // Mirrors onKeyDown so each press and release pair reaches the scene with matching codes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, kEvent);
        }

        if (SceneManager.instance == null) {
            return false;
        }

        if (kEvent.getRepeatCount() == 0) {
            Scene scene = SceneManager.instance.currentScene;
            if (scene instanceof InputScene) {
                InputScene inputScene = (InputScene) scene;
                int keyData;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        keyData = -1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        keyData = -2;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        keyData = -3;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        keyData = -4;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        keyData = -5;
                        break;
                    default:
                        keyData = kEvent.getUnicodeChar();
                        break;
                }
                if (keyData != 0) {
                    // A key release is delivered through onKeyReleased, using the same codes as
                    // onKeyDown.
                    inputScene.onKeyReleased(keyData);
                }
            } else {
                // Outside an InputScene the release is reported unhandled, as in onKeyDown.
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityPaused = true;

        if (this.gameSession != null) {
            // The accelerometer is off while paused and registered again in onResume.
            Accelerometer.unregister();
            try {
                Midlet session = this.gameSession;
                SceneManager manager = SceneManager.instance;
                // The input scene is left before the session pauses; a null SceneManager throws
                // and is swallowed by the catch.
                if (manager.currentScene instanceof InputScene) {
                    ((InputScene) manager.currentScene).onExit();
                }
                session.pauseApp();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.activityPaused = false;

        if (this.gameSession != null) {
            Accelerometer.register();
            try {
                Midlet session = this.gameSession;
                // A set inlineDialog flag skips onEnter for exactly one resume and is then
                // cleared.
                if (session.inlineDialog) {
                    session.inlineDialog = false;
                } else {
                    SceneManager manager = SceneManager.instance;
                    if (manager.currentScene instanceof InputScene) {
                        ((InputScene) manager.currentScene).onEnter();
                    }
                }
                // Resumes the session on every resume while a session exists.
                session.startApp();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
