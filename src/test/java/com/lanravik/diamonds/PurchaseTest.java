package com.lanravik.diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Purchases: the billing session against the stand-in service, and the answers the game shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PurchaseTest extends Player {
    StandInBillingService store;
    /** The test's own signing pair: the game's billing key stays hidden. */
    KeyPair keys;

    @After
    public void end() {
        stop();
    }

    /** Sets a session up against the stand-in, as the bound service connection would. */
    BillingSession connect() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits keeps key generation quick. The session gets the public half as Base64 without
        // line breaks, and payForTest signs with the private half, so the two match.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        store = new StandInBillingService(activity);
        BillingSession s = new BillingSession(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // This is set before connecting because settle reads
        // activity.billingHelper.asyncInProgress.
        activity.billingHelper = s;
        s.serviceConnection = new BillingServiceConnection(s, new BillingSetupListener(activity));
        // The store is a Binder that answers queryLocalInterface with itself, so it is handed over
        // as the service binder.
        s.serviceConnection.onServiceConnected(null, store);
        settle();
        return s;
    }

    /** Runs the session's queries and consumes and what they post. */
    void settle() {
        // The wait for asyncInProgress to clear runs three times rather than once, so the posted
        // steps that follow a query also finish.
        for (int i = 0; i < 3; i++) {
            do {
                idle(100);
            } while (activity.billingHelper.asyncInProgress);
        }
    }

    /** The map of level 2 (no checkpoint: Save game shows), then its Save game → Yes. */
    void saveGame() {
        // This marks the mascot as seen, so it does not cover the map's buttons.
        DiamondGame.popupShown[0] = true;
        step("tap 540 " + StartTest.START);
        waitForState(102);
        step("tap 150 1860");
        assertEquals(21, GameEngine.canvas.menu.type);
        step("tap 540 " + footer());
    }

    List<String> owned() {
        // This reads the store directly, so it shows what is owned whatever the session did.
        return store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    /** Without a store, an offer fails: the error asks again on Yes, No gives the screen setPaused(false). */
    @Test
    public void withoutStoreSaveGameFailsAndAsksAgain() {
        start(2);
        waitForState(3);
        assertFalse(activity.isStoreReady());
        saveGame();
        ChoiceMenu error = GameEngine.canvas.menu;
        assertEquals(-2, error.type);
        step("tap 540 " + footer());
        assertEquals(-2, GameEngine.canvas.menu.type);
        // A new error menu shows each time, so Yes retried the offer rather than closing it.
        assertNotSame(error, GameEngine.canvas.menu);
        step("tap 790 " + footer());
        step("tap 540 " + footer());
        assertFalse(GameEngine.canvas.isMenuShown());
        // MapScreen's setPaused(false) closed dialog 21; nothing was granted.
        assertNull(game.dialog);
        assertFalse(DiamondGame.saveDisabled);
    }

    /** Setup, then a "purchases updated" broadcast: the query consumes menuItems, owns dialogs items; dispose at the end. */
    @Test
    public void queryConsumesConsumablesAndOwnsTheRest() throws Exception {
        start(2);
        waitForState(3);
        BillingSession s = connect();
        assertTrue(activity.isStoreReady());
        store.payForTest("extra_time", keys.getPrivate());
        store.payForTest("offer_save", keys.getPrivate());
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        settle();
        // extra_time was consumed, and offer_save stays owned.
        assertEquals(1, owned().size());
        assertTrue(owned().get(0).contains("offer_save"));
        // setOption(10, true): the save function is bought.
        assertTrue(DiamondGame.saveDisabled);
        stop();
        assertTrue(s.disposed);
    }

    /** With the store: a buy answered unpaid fails; once paid, item 10 is granted and dialog 22 shows. */
    @Test
    public void buyIsUnpaidUntilTheTestPays() throws Exception {
        start(2);
        waitForState(3);
        connect();
        saveGame();
        assertEquals(-2, GameEngine.canvas.menu.type);
        // The unpaid buy got response 1 and no buy intent, so no purchase screen was started.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        step("tap 790 " + footer());
        step("tap 540 " + footer());
        assertFalse(DiamondGame.saveDisabled);

        store.payForTest("offer_save", keys.getPrivate());
        step("tap 150 1860");
        step("tap 540 " + footer());
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(5, request.requestCode);
        request.send();
        // The started intent is the one getBuyIntent built, so its extras are the purchase data
        // handed back as the result.
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, shadowOf(activity).getNextStartedActivity());
        idle(300);
        assertTrue(DiamondGame.saveDisabled);
        assertEquals(22, GameEngine.canvas.menu.type);
        assertFalse(activity.billingHelper.asyncInProgress);
    }
}
