/*
 * Platform hook for logging a fixed set of analytics events with keyed parameters.
 */
package com.cyvafen.draw.artist.platform;

import java.util.HashMap;

public interface Analytics {

    enum Param {
        ITEM_NAME, ITEM_ID, CONTENT_TYPE
    }

    enum Event {
        SELECT_CONTENT, SHARE, SEARCH
    }

    void log(Event event, HashMap<Param, Object> params);
}
