/*
 * Process-wide singleton that passes analytics events to an Analytics implementation given once
 * through init. log calls that implementation directly, so init must run before the first log.
 */
package com.cyvafen.draw.artist;

import com.cyvafen.draw.artist.platform.Analytics;

import java.util.HashMap;

public class AnalyticsLogger {

    private static AnalyticsLogger ourInstance = new AnalyticsLogger();
    private Analytics analytics ;

    public static AnalyticsLogger getInstance() {
        return ourInstance;
    }

    private AnalyticsLogger() { }

    public void init(Analytics analytics) {
        this.analytics = analytics;
    }

    public void log(Analytics.Event eventType,  HashMap<Analytics.Param, Object> params) {
        analytics.log(eventType, params);
    }
}
