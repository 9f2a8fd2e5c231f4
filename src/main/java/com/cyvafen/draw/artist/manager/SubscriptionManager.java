/*
 * Eager singleton between the UI and an IABInterface; init registers itself back so platform code
 * can raise its two flags. Price changes are reported by setPricesUpdated and cleared by
 * getPrices, while isSubscriptionUpdated is consumed by reading it.
 */
package com.cyvafen.draw.artist.manager;

import com.cyvafen.draw.artist.platform.IABInterface;

import java.util.HashMap;

public class SubscriptionManager {

    private static SubscriptionManager ourInstance = new SubscriptionManager();
    private IABInterface iabInterface;

    /**
     * Starts true so the first poll fetches prices.
     */
    private boolean isPricesUpdated = true;
    private boolean isSubscriptionUpdated = false;


    public static SubscriptionManager getInstance() {
        return ourInstance;
    }

    private SubscriptionManager() {
    }

    public void init(IABInterface iabInterface) {
        this.iabInterface = iabInterface;
        iabInterface.setSubscriptionManager(this);
    }

    public HashMap<String, IABInterface.Price> getPrices() {
        isPricesUpdated = false;
        return iabInterface.getPrices();
    }

    public boolean isPricesUpdated() {
        return isPricesUpdated;
    }

    public void setPricesUpdated() {
        isPricesUpdated = true;
    }

    public void buyWeek() {
        iabInterface.buyWeek();
    }

    public void buyMonth() {
        iabInterface.buyMonth();
    }

    public boolean isSubscriptionUpdated() {
        // Reading clears the flag, so only the first caller after a change sees true.
        boolean tmpUpdated = isSubscriptionUpdated;
        isSubscriptionUpdated = false;
        return tmpUpdated;
    }

    public void setSubscriptionUpdated(boolean subscriptionUpdated) {
        isSubscriptionUpdated = subscriptionUpdated;
    }
}
