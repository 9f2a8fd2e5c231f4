/*
 * Base state shared by the brushes: an id, a color, a size, and a queue of points sorted by their
 * Long key that subclasses drain when drawing. Callers add points with addPoint, call one of the
 * getTextureRegion overloads to stamp and consume what is queued, and call clearPoints to end a
 * stroke. lastPoint survives between draw calls, so consecutive calls continue one line.
 */
package com.cyvafen.draw.artist.brush;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractBrush {

    String id;
    DrawingColor color;
    Integer size;
    /**
     * TreeMap keeps points ordered by key, so pollFirstEntry in subclasses takes the smallest key
     * first.
     */
    TreeMap<Long, Vector2> points = new TreeMap<Long, Vector2>();
    Map.Entry<Long, Vector2> lastPoint;
    boolean isDrawing = false;
    TextureRegion colors;
    public Map<DrawingColor.Gradient, TextureRegion> textures = new HashMap<DrawingColor.Gradient, TextureRegion>();

    public AbstractBrush(String id) {
        this.id = id;
    }

    public Drawable getColorIcon(DrawingColor c) {
        TextureRegion colorRegion = new TextureRegion(colors);
        // Each color occupies a column of the colors texture 128 pixels wide and 256 high; offset
        // 13, for example, selects x from 1664 to 1792.
        colorRegion.setRegion(c.getTextureOffset() * 128, 0, 128, 256);
        Image img = new Image(colorRegion);
        return img.getDrawable();
    }

    public String getId() {
        return id;
    }

    public void setColor(DrawingColor color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getSize() {
        return size;
    }

    public abstract Drawable getIcon();

    public abstract void getTextureRegion(TreeMap<Long, Vector2> points);

    public abstract void getTextureRegion(TreeMap<Long, Vector2> points, Texture contourBack);

    public void addPoint(Map.Entry<Long, Vector2> point) {
        // A point whose key is already queued replaces the earlier one.
        points.put(point.getKey(), point.getValue());
    }

    /**
     * Resetting isDrawing and lastPoint makes the next stroke start fresh instead of joining onto
     * the last drawn point.
     */
    public void clearPoints() {
        points.clear();
        isDrawing = false;
        lastPoint = null;
    }
}
