/*
 * Checks the subscription offer and purchase flow. Tapping a locked outline swaps the outline
 * popup for the offer. A week or month button starts the store's buy flow through an intent
 * sender. A result fed back into the launcher unlocks content, shows a success popup and may join
 * a messaging topic. The tests also check the price texts on the buttons and when the billing
 * helper reports an active subscription.
 */
package com.cyvafen.coloring.artist;

import android.app.Activity;
import android.content.Intent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.cyvafen.draw.artist.Ui;
import com.cyvafen.draw.artist.manager.OutlineManager;
import com.cyvafen.draw.artist.manager.SubscriptionManager;
import com.cyvafen.draw.artist.platform.IABInterface;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Device;
import stubs.PlayBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The subscription offer, the store's buy flow and a purchase result that unlocks. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private final Device device = new Device();

    /**
     * Looks the actor up by its UI name and reports whether it is visible.
     */
    private static boolean visible(String popup) {
        return Ui.<Actor>ui(popup).isVisible();
    }

    /** Opens the outline popup and taps a locked outline. */
    private void tapLockedOutline() {
        Ui.tap(device, Ui.ui("contourButton"));
        // Taps the first outline button whose outline is locked.
        Ui.tap(device, Ui.outlineButton(outline -> outline.isLocked));
    }

    /** The product of the buy flow the app started: the store shows its purchase screen for it. */
    private String buying() {
        // The buy flow goes out as an intent sender request with the subscription request code.
        // Sending it opens the store's purchase screen, whose productId extra names the product
        // being bought.
        ShadowActivity.IntentSenderRequest request = shadowOf(device.launcher()).getLastIntentSenderRequest();
        assertEquals(IABHelper.SUBSCRIPTION_REQUEST_CODE, request.requestCode);
        request.send();
        return shadowOf(device.launcher()).getNextStartedActivity().getStringExtra("productId");
    }

    private void purchaseResult(Intent data) {
        // Feeds the store's answer straight to the activity, then runs one frame so the UI can
        // react.
        device.launcher().onActivityResult(IABHelper.SUBSCRIPTION_REQUEST_CODE, Activity.RESULT_OK, data);
        device.frame();
    }

    private static boolean unlocked() {
        // Unlocked means the server item flower has arrived and the locked0 entry is gone.
        return OutlineManager.getInstance().getOutlines().containsKey("flower")
                && !OutlineManager.getInstance().getOutlines().containsKey("locked0");
    }

    @Test
    public void aLockedOutlineOffersTheSubscriptionAndAWeekPurchaseUnlocks() {
        device.start();
        tapLockedOutline();
        assertFalse(visible("contourPopup"));
        assertTrue(visible("subscriptionPopup"));

        Ui.tap(device, Ui.ui("weekButton"));
        assertEquals("artist.content.week", buying());
        // The purchase is recorded before the result arrives, so the app's ownership check finds
        // it.
        device.billing.addPurchase("artist.content.week");
        // Response code 0 together with purchase data for the week product.
        purchaseResult(new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PlayBilling.purchaseData("artist.content.week")));

        assertFalse(visible("subscriptionPopup"));
        assertTrue(visible("subscriptionSuccessPopup"));
        // A new purchase joins the subscribed messaging topic.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("subscribed"));
        device.until(SubscriptionTest::unlocked, "the outlines from the content server");

        Ui.tap(device, Ui.button("Ok"));
        assertFalse(visible("subscriptionSuccessPopup"));
        // Ok closes the success popup and returns to the outline popup.
        assertTrue(visible("contourPopup"));
    }

    @Test
    public void monthStartsTheBuyFlowAndCloseHidesTheOffer() {
        device.start();
        tapLockedOutline();
        Ui.tap(device, Ui.ui("monthButton"));
        assertEquals("artist.content.month", buying());

        Ui.tap(device, Ui.button("Close"));
        assertFalse(visible("subscriptionPopup"));
    }

    @Test
    public void alreadyOwnedUnlocksWithoutJoiningTheTopic() {
        device.start();
        tapLockedOutline();
        // An already-owned answer without purchase data still shows success and unlocks, but joins
        // no topic.
        purchaseResult(new Intent().putExtra("RESPONSE_CODE", IABHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED));

        assertTrue(visible("subscriptionSuccessPopup"));
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());
        device.until(SubscriptionTest::unlocked, "the outlines from the content server");
    }

    /**
     * Puts week and month prices into the helper's price map, flags the update, and runs a frame
     * so the buttons redraw their text.
     */
    private void prices(float week, String weekCurrency, float month, String monthCurrency) {
        IABInterface.Price weekPrice = new IABInterface.Price();
        weekPrice.amount = week;
        weekPrice.currency = weekCurrency;
        IABInterface.Price monthPrice = new IABInterface.Price();
        monthPrice.amount = month;
        monthPrice.currency = monthCurrency;
        device.launcher().iabHelper.getPrices().put("week", weekPrice);
        device.launcher().iabHelper.getPrices().put("month", monthPrice);
        SubscriptionManager.getInstance().setPricesUpdated();
        device.frame();
    }

    @Test
    public void storePricesShowAsUsdRublesOrWithTheCurrencyCode() {
        device.start();
        TextButton week = Ui.ui("weekButton");
        TextButton month = Ui.ui("monthButton");
        // The month button shows four weeks at the week price and then the month price in yellow
        // markup, so 4 × 1.99 = 7.96 by default.
        assertEquals("For a week\n$1.99", week.getText().toString());
        assertEquals("For a month\n7.96\n[YELLOW]$4.99", month.getText().toString());

        prices(99, "RUB", 299, "RUB");
        // Rubles show whole numbers followed by руб, with 4 × 99 = 396. Other currencies show two
        // decimals and the code, with 4 × 1.50 = 6.00.
        assertEquals("For a week\n99руб", week.getText().toString());
        assertEquals("For a month\n396\n[YELLOW]299руб", month.getText().toString());

        prices(1.5f, "EUR", 3.99f, "EUR");
        assertEquals("For a week\n1.50EUR", week.getText().toString());
        assertEquals("For a month\n6.00\n[YELLOW]3.99EUR", month.getText().toString());
    }

    @Test
    public void aSubscriptionIsActiveOnlyWhenOwnedAndSupported() {
        device.start();
        IABHelper helper = device.launcher().iabHelper;
        // Active needs both an owned subscription purchase and mSubscriptionsSupported being true.
        assertFalse(helper.isSubscriptionActive());

        device.billing.addPurchase("artist.content.month");
        assertTrue(helper.isSubscriptionActive());
        helper.mSubscriptionsSupported = false;
        assertFalse(helper.isSubscriptionActive());
    }
}
