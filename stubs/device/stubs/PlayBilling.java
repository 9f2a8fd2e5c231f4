// Stand-in for the Play Store's billing service (version 3 of its AIDL interface), which can't be had
// here: a store that answers unpaid. Subscriptions are supported, its own catalogue holds the week and
// month subscriptions, and nothing is owned unless a test's own call adds a purchase.
package stubs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class PlayBilling extends IInAppBillingService.Stub {

    /** productId, price_amount_micros, price_currency_code. */
    private static final String[][] CATALOGUE = {
            {"artist.content.week", "1990000", "USD"},
            {"artist.content.month", "4990000", "USD"},
    };

    private final ArrayList<String> purchases = new ArrayList<>();
    private int billingSupported = 0;

    /** Answers the bind intent that IABHelper sends, as the store app on a phone does. */
    public static PlayBilling register() {
        PlayBilling billing = new PlayBilling();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", PlayBilling.class.getName()), billing);
        return billing;
    }

    /** A test's own call: the subscription is owned from now on. */
    public void addPurchase(String sku) {
        purchases.add(sku);
    }

    /** A test's own call: billing is unavailable (response 3), as in a country without it. */
    public void setUnavailable() {
        billingSupported = 3;
    }

    /** The purchase data the store hands back for an owned product. */
    public static String purchaseData(String sku) {
        try {
            return new JSONObject().put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                    .put("productId", sku).put("purchaseState", 0).put("purchaseToken", "token-" + sku)
                    .put("autoRenewing", true).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return billingSupported;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String[] product : CATALOGUE) {
            if (skus != null && skus.contains(product[0])) {
                try {
                    details.add(new JSONObject().put("productId", product[0]).put("type", type)
                            .put("price_amount_micros", Long.parseLong(product[1]))
                            .put("price_currency_code", product[2]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, purchase,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : purchases) {
            data.add(purchaseData(sku));
            // Every signature is empty here, whereas the Play Store signs each purchase data
            // string with the app's key.
            signatures.add("");
        }
        Bundle answer = new Bundle();
        // Type and continuation token are ignored, and everything comes back in one page with no
        // INAPP_CONTINUATION_TOKEN.
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
