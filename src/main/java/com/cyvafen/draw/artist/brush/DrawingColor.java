/*
 * A Color that can instead stand for one of four gradients, in which case its RGBA is white and
 * the gradient alone decides identity, name and texture column. getName and getTextureOffset map
 * each color to a string key and to the column index that getColorIcon multiplies by 128 when
 * cutting color swatches.
 */
package com.cyvafen.draw.artist.brush;

import com.badlogic.gdx.graphics.Color;

import java.util.HashMap;

public class DrawingColor extends Color {

    public enum Gradient {None, Rainbow, Green, Blue, Yellow}

    private Gradient currentGradient = Gradient.None;

    public DrawingColor(float r, float g, float b, float a) {
        super(r, g, b, a);
    }

    public DrawingColor(int n) {
        super(n);
    }

    public DrawingColor(Gradient gradient) {
        super(1, 1, 1, 1);
        currentGradient = gradient;
    }

    public String getName() {
        String name = "";

        switch (currentGradient) {
            case Rainbow:
                name = "gradient_rainbow";
                break;
            case Green:
                name = "gradient_green";
                break;
            case Blue:
                name = "gradient_blue";
                break;
            case Yellow:
                name = "gradient_gold";
                break;
            default:
                // Plain colors are named by their packed rgb888 value, so two colors that differ
                // only in alpha share a name.
                name = "simple_" + DrawingColor.rgb888(this);
                break;
        }

        return name;
    }

    public Gradient getCurrentGradient() {
        return currentGradient;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DrawingColor color = (DrawingColor) o;

        // Gradient colors compare by gradient alone and ignore RGBA; plain colors fall back to
        // Color's component comparison.
        if (this.currentGradient == Gradient.None && color.getCurrentGradient() == Gradient.None) {
            return super.equals(o);
        } else {
            return this.currentGradient == color.getCurrentGradient();
        }
    }

    /**
     * Column index for each supported plain color, keyed by its rgb888 value; gradients use
     * columns 10 to 13 below.
     */
    private HashMap<Integer, Integer> offsets = new HashMap<Integer, Integer>() {
        {
            put(0xffffff, 0);
            put(0x959595, 1);
            put(0x000000, 2);
            put(0xff0000, 3);
            put(0xf39c11, 4);
            put(0xf7f160, 5);
            put(0x00d41d, 6);
            put(0x31c0f3, 7);
            put(0x0066ff, 8);
            put(0x9b58b5, 9);
        }
    };

    public int getTextureOffset() {
        int offset = 0;
        switch (currentGradient) {

            case Rainbow: {
                offset = 10;
                break;
            }
            case Yellow: {
                offset = 11;
                break;
            }
            case Green: {
                offset = 12;
                break;
            }
            case Blue: {
                offset = 13;
                break;
            }
            default: {
                // A plain color whose rgb888 value is not in the table gets null here, and
                // unboxing it into int throws NullPointerException.
                offset = offsets.get(DrawingColor.rgb888(this));
            }
        }

        return offset;
    }

}
