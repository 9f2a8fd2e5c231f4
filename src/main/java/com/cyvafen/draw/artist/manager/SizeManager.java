/*
 * init computes static size units from the current screen size; getMultipliedSize scales design
 * sizes against a 960-pixel width. Before init every value is 0.
 */
package com.cyvafen.draw.artist.manager;

import com.badlogic.gdx.Gdx;

public class SizeManager {

    public static int W_UNIT_100;
    public static int H_UNIT_100;
    public static int W_UNIT_10;
    public static int H_UNIT_10;
    public static int W_UNIT_1;
    public static int H_UNIT_1;

    public static float BRUSH_SIZE_MULTIPLIER;

    private static SizeManager ourInstance = new SizeManager();

    public static SizeManager getInstance() {
        return ourInstance;
    }

    private SizeManager() {
    }

    public void init() {
        W_UNIT_100 = Gdx.graphics.getWidth();
        H_UNIT_100 = Gdx.graphics.getHeight();
        // Integer division truncates, for example a 1080-pixel width gives 10.
        W_UNIT_1 = W_UNIT_100 / 100;
        H_UNIT_1 = W_UNIT_100 / 100;
        W_UNIT_10 = W_UNIT_100 / 10;
        H_UNIT_10 = W_UNIT_100 / 10;

        // For example a 1440-pixel width gives 1.5.
        BRUSH_SIZE_MULTIPLIER = W_UNIT_100 / 960f;
    }

    public static int getMultipliedSize(int sourceSize) {
        // Truncates toward zero, for example 14 at multiplier 1.4 gives 19.6 and returns 19.
        return (int) (sourceSize * BRUSH_SIZE_MULTIPLIER);
    }
}
