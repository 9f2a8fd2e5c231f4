/*
 * Starts the stub 1280x720 device and then checks the static units that SizeManager derives from
 * it and the paths that ScreenResolutionResolver gives assets. Device.start has to run before the
 * assertions.
 */
package com.cyvafen.draw.artist.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SizeManager's units and ScreenResolutionResolver's paths on the 1280x720 device. */
@RunWith(RobolectricTestRunner.class)
public class ScreenUnitsTest {

    @Test
    public void unitsFollowTheScreenWidth() {
        new Device().start();

        assertEquals(1280, SizeManager.W_UNIT_100);
        assertEquals(720, SizeManager.H_UNIT_100);
        // One unit is a hundredth of the width, truncated: 1280 / 100 = 12.8, giving 12; the H
        // units of 1 and 10 also follow the width, not 720.
        assertEquals(12, SizeManager.W_UNIT_1);
        assertEquals(12, SizeManager.H_UNIT_1);
        assertEquals(128, SizeManager.W_UNIT_10);
        assertEquals(128, SizeManager.H_UNIT_10);
        // The result is about 4/3 of the input, truncated: 24 gives 32 and 14 gives 18.
        assertEquals(32, SizeManager.getMultipliedSize(24));
        assertEquals(18, SizeManager.getMultipliedSize(14));
    }

    @Test
    public void iconsResolveIntoTheQualityFolder() {
        new Device().start();
        ScreenResolutionResolver resolver = new ScreenResolutionResolver();

        // Only "icons/" paths get the quality folder, 128 by default, inserted; backgrounds pass
        // through unchanged.
        assertEquals("icons/128/frame.png", resolver.resolve("icons/frame.png").path());
        assertTrue(resolver.resolve("icons/frame.png").exists());
        assertEquals("backgrounds/frame.png", resolver.resolve("backgrounds/frame.png").path());
        resolver.setQuality("64");
        assertEquals("icons/64/new.png", resolver.resolve("icons/new.png").path());
    }
}
