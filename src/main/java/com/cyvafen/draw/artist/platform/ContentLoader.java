/*
 * Content updater that can also register a per-class handler for content updates.
 */
package com.cyvafen.draw.artist.platform;

import com.cyvafen.draw.artist.manager.ContentUpdateHandler;

public interface ContentLoader<T> extends ContentUpdater<T> {

    void setUpdateHandler(Class<T> clazz, ContentUpdateHandler<T> handler);
}
