/*
 * Checks three rules of DrawingColor: which swatch-texture cell each palette colour and gradient
 * maps to, the name each one gets, and how two colours compare. Plain colours are built from RGBA
 * ints and gradients from a Gradient kind.
 */
package com.cyvafen.draw.artist.brush;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class DrawingColorTest {

    @Test
    public void eachPaletteColourAndGradientHasItsOwnSwatchCell() {
        // The ten palette colours in RGBA form; the test expects each one's texture offset to
        // equal its index in this array.
        int[] palette = {0xffffffff, 0x959595ff, 0xff, 0xff0000ff, 0xf39c11ff, 0xf7f160ff, 0x00d41dff, 0x31c0f3ff,
                0x0066ffff, 0x9b58b5ff};
        for (int cell = 0; cell < palette.length; cell++) {
            assertEquals(cell, new DrawingColor(palette[cell]).getTextureOffset());
        }
        // The gradients take the cells after the palette, 10 to 13, in the order Rainbow, Yellow,
        // Green, Blue.
        assertEquals(10, new DrawingColor(DrawingColor.Gradient.Rainbow).getTextureOffset());
        assertEquals(11, new DrawingColor(DrawingColor.Gradient.Yellow).getTextureOffset());
        assertEquals(12, new DrawingColor(DrawingColor.Gradient.Green).getTextureOffset());
        assertEquals(13, new DrawingColor(DrawingColor.Gradient.Blue).getTextureOffset());
    }

    @Test
    public void plainColoursAreNamedByTheirRgbAndGradientsByTheirKind() {
        // The name is "simple_" plus the RGB as a decimal number with alpha dropped: 0xff0000ff
        // becomes 0xff0000, which is 16711680, so the half-transparent red on the next line gets
        // the same name.
        assertEquals("simple_16711680", new DrawingColor(0xff0000ff).getName());
        assertEquals("simple_16711680", new DrawingColor(0xff000080).getName());
        assertEquals("gradient_rainbow", new DrawingColor(DrawingColor.Gradient.Rainbow).getName());
        // The Yellow gradient is named gold, not yellow.
        assertEquals("gradient_gold", new DrawingColor(DrawingColor.Gradient.Yellow).getName());
        assertEquals("gradient_green", new DrawingColor(DrawingColor.Gradient.Green).getName());
        assertEquals("gradient_blue", new DrawingColor(DrawingColor.Gradient.Blue).getName());
    }

    @Test
    public void gradientsCompareByKindAndPlainColoursByRgba() {
        DrawingColor rainbow = new DrawingColor(DrawingColor.Gradient.Rainbow);
        assertEquals(rainbow, new DrawingColor(DrawingColor.Gradient.Rainbow));
        assertNotEquals(rainbow, new DrawingColor(DrawingColor.Gradient.Blue));
        assertNotEquals(rainbow, new DrawingColor(0xffffffff));
        // The float constructor takes components from 0 to 1, so (1, 0, 0, 1) equals 0xff0000ff;
        // unlike the name, equality does count alpha, as the next line shows.
        assertEquals(new DrawingColor(0xff0000ff), new DrawingColor(1, 0, 0, 1));
        assertNotEquals(new DrawingColor(0xff0000ff), new DrawingColor(0xff000080));
    }
}
