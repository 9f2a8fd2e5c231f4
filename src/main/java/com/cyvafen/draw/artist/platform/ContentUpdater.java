/*
 * Single-method callback that receives a piece of content to apply.
 */
package com.cyvafen.draw.artist.platform;

public interface ContentUpdater<T> {

    void update(T content);
}
