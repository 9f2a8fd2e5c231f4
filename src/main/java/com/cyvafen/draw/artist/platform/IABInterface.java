/*
 * In-app billing hook: starts week or month purchases, takes a subscription manager, and reports
 * prices keyed by string.
 */
package com.cyvafen.draw.artist.platform;

import com.cyvafen.draw.artist.manager.SubscriptionManager;

import java.util.HashMap;

public interface IABInterface {

    void buyWeek();
    void buyMonth();
    void setSubscriptionManager(SubscriptionManager subscriptionManager);
    HashMap<String, Price> getPrices();
    public class Price {
        public float amount; //price
        public String currency;
    }
}
