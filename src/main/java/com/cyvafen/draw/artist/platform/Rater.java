/*
 * Platform hook to open a rating prompt or a more-games listing.
 */
package com.cyvafen.draw.artist.platform;

public interface Rater {

    void rate();

    void moreGames();
}
