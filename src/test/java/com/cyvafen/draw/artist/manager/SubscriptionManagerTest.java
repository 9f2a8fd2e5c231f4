/*
 * Drives the SubscriptionManager singleton with a stub IABInterface whose price map belongs to the
 * test. It checks the flags for prices and for subscription state: reading the prices clears their
 * flag, and the subscription check clears its own.
 */
package com.cyvafen.draw.artist.manager;

import com.cyvafen.draw.artist.platform.IABInterface;

import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SubscriptionManagerTest {

    private final HashMap<String, IABInterface.Price> prices = new HashMap<>();
    private final SubscriptionManager manager = SubscriptionManager.getInstance();

    {
        // Runs in an instance initializer, and JUnit makes a new instance for each test method, so
        // init runs before every test.
        manager.init(new IABInterface() {
            @Override
            public void buyWeek() {
            }

            @Override
            public void buyMonth() {
            }

            @Override
            public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
                // init is expected to hand the manager itself to the billing interface.
                assertSame(manager, subscriptionManager);
            }

            @Override
            public HashMap<String, Price> getPrices() {
                return prices;
            }
        });
    }

    @Test
    public void readingPricesClearsTheirFlagUntilTheyUpdateAgain() {
        manager.setPricesUpdated();
        // getPrices returns the stub's own map and clears the flag.
        assertSame(prices, manager.getPrices());
        assertFalse(manager.isPricesUpdated());
        manager.setPricesUpdated();
        assertTrue(manager.isPricesUpdated());
    }

    @Test
    public void aSubscriptionUpdateIsReportedOnce() {
        manager.setSubscriptionUpdated(true);
        assertTrue(manager.isSubscriptionUpdated());
        // Reading the subscription flag clears it, so the second call returns false.
        assertFalse(manager.isSubscriptionUpdated());
    }
}
