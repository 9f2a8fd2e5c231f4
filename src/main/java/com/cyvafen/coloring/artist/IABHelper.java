/*
 * Connects to the Play in-app billing service and uses it to sell a weekly and a monthly
 * subscription. setup binds the service. Once it connects, mService is set, and a check for
 * subscription support reports to an optional listener. buyWeek, buyMonth and updatePrices all
 * call mService directly, so they need that connection first, while isSubscriptionActive returns
 * false without it. updatePrices fills the shared prices map under "week" and "month" and then
 * notifies the SubscriptionManager singleton. destroy undoes the binding made by setup.
 */
package com.cyvafen.coloring.artist;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.cyvafen.draw.artist.manager.SubscriptionManager;
import com.cyvafen.draw.artist.platform.IABInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IABHelper implements IABInterface {
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Success code of the billing API; the support check in setup compares against the literal 0,
     * which has the same meaning.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Request code under which the purchase flow's outcome comes back to the activity's
     * onActivityResult.
     */
    public static final int SUBSCRIPTION_REQUEST_CODE = 1001;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Null until onServiceConnected runs, and set back to null by onServiceDisconnected.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    AndroidApplication mContext;
    /**
     * Written only by the support check in onServiceConnected; while false, isSubscriptionActive
     * always answers false.
     */
    boolean mSubscriptionsSupported = false;
    private SubscriptionManager subscriptionManager;
    /**
     * Keys are "week" and "month". getPrices hands out this same map object, so holders see
     * entries that later updatePrices calls add or replace.
     */
    private HashMap<String, Price> prices = new HashMap<>();

    public IABHelper(AndroidApplication context) {
        mContext = context;
    }

    @Override
    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    @Override
    public HashMap<String, Price> getPrices() {
        return prices;
    }

    private void buySubscription(String item) {
        try {
            // Asks billing API version 3 for a purchase intent. On success the bundle carries a
            // PendingIntent that opens the Play purchase screen; any other response code,
            // including already owned, falls through with no feedback.
            Bundle skuDetailsDataBuyIntent = mService.getBuyIntent(3, mContext.getPackageName(), item, ITEM_TYPE_SUBS, "week_purchase");

            if (skuDetailsDataBuyIntent.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = skuDetailsDataBuyIntent.getParcelable("BUY_INTENT");
                // The empty fill-in Intent and zero flags leave the sender's intent unchanged; the
                // purchase result is delivered to the activity under SUBSCRIPTION_REQUEST_CODE.
                mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), SUBSCRIPTION_REQUEST_CODE, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void buyWeek() {
        buySubscription("artist.content.week");
    }

    @Override
    public void buyMonth() {
        buySubscription("artist.content.month");
    }

    public void updatePrices() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("artist.content.month");
        skuList.add("artist.content.week");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // Queries details for both subscription products in one call; the reply holds one JSON
            // string per product in DETAILS_LIST.
            Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_SUBS, querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                assert responseList != null;
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    Price price = new Price();
                    // Micros are millionths of the currency unit, so 4990000 becomes 4.99f.
                    price.amount = object.getInt("price_amount_micros") / 1000000f;
                    price.currency = object.getString("price_currency_code");
                    // Product ids other than the two queried ones are skipped and add nothing to
                    // the map.
                    switch (object.getString("productId")) {
                        case "artist.content.week":
                            prices.put("week", price);
                            break;
                        case "artist.content.month":
                            prices.put("month", price);
                            break;
                    }

                }
                // Reached only after every entry parsed. A JSON error partway leaves the entries
                // parsed before it in the map and skips this notification.
                SubscriptionManager.getInstance().setPricesUpdated();
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns as soon as bindService is issued. The listener is called later from
     * onServiceConnected with the support result, or with false if the check throws.
     */
    public void setup(final IABHelper.IABSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();

                try {
                    // Checks subscription support with API version 3; a response of 0 means
                    // supported.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
                    if (response == 0) {
                        Log.d("IABHelper", "Subscriptions AVAILABLE.");
                        mSubscriptionsSupported = true;
                    } else {
                        Log.d("IABHelper", "Subscriptions NOT AVAILABLE. Response: " + response);
                        mSubscriptionsSupported = false;
                    }

                    if (listener != null) {
                        listener.onSetupFinished(mSubscriptionsSupported);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onSetupFinished(false);
                    }
                }

            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the Play Store package makes the bind intent target only that app, which
        // bindService needs for implicit service actions on newer Android.
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public boolean isSubscriptionActive() {
        boolean isSubscription = false;
        if (mSubscriptionsSupported && mService != null) {
            try {
                // A null continuation token requests the first page of owned subscriptions. Any
                // listed item counts as active, whichever product it is.
                Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (ownedSkus != null && ownedSkus.size() > 0) {
                        isSubscription = true;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isSubscription;
    }

    public void destroy() {
        // Skips unbinding when setup was never called, since mServiceConn is created only there.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    public interface IABSetupFinishedListener {
        void onSetupFinished(boolean success);
    }
}
