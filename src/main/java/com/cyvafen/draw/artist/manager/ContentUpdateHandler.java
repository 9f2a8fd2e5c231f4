/*
 * Callback that receives updated content keyed by string, or a locked signal.
 */
package com.cyvafen.draw.artist.manager;

import java.util.HashMap;

public interface ContentUpdateHandler<T> {
    void onContentUpdated(HashMap<String, T> content);
    void onContentLocked();
}
