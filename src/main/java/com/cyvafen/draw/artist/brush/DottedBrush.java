/*
 * Stamps queued points as randomly sized, randomly rotated copies of one 128x128 cell of the brush
 * texture, giving a dotted trail instead of a continuous line. setColor picks the cell and the
 * tint. getTextureRegion draws whatever is queued through a SpriteBatch made for that single call,
 * gated by a distance check against the last stamp.
 */
package com.cyvafen.draw.artist.brush;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.AbstractMap;
import java.util.Map;
import java.util.TreeMap;

public class DottedBrush extends AbstractBrush {
    TextureRegion texture;
    TextureRegion iconTexture;

    boolean rotating = true;
    float dstMultiplier;

    public DottedBrush(String id, Texture texture, Texture icon, Texture colors, float dstMultiplier) {
        super(id);
        this.texture = new TextureRegion(texture);
        this.texture.setRegion(0, 0, 128, 128);
        this.iconTexture = new TextureRegion(icon);
        this.colors = new TextureRegion(colors);
        this.dstMultiplier = dstMultiplier;
    }

    public DottedBrush(String id, Texture texture, Texture icon, Texture colors, boolean rotating, float dstMultiplier) {
        this(id, texture, icon, colors, dstMultiplier);
        this.rotating = rotating;
    }

    @Override
    public void setColor(DrawingColor c) {
        // Cell x offset in the brush texture: 0 for a plain color, 128 to 512 for the four
        // gradients. Gradient cases swap the tint for white but keep the incoming alpha, so the
        // gradient cell's own colors are drawn unchanged.
        int texType = 0;

        switch (c.getCurrentGradient()) {
            case Rainbow: {
                texType = 128;
                c = new DrawingColor(1, 1, 1, c.a);
                break;
            }
            case Green: {
                texType = 256;
                c = new DrawingColor(1, 1, 1, c.a);
                break;
            }
            case Blue: {
                texType = 384;
                c = new DrawingColor(1, 1, 1, c.a);
                break;
            }
            case Yellow: {
                texType = 512;
                c = new DrawingColor(1, 1, 1, c.a);
                break;
            }
        }

        super.setColor(c);
        texture.setRegion(texType, 0, 128, 128);
    }

    public void getTextureRegion(TreeMap<Long, Vector2> points) {
        // A fresh batch is created and disposed on every call, so the brush holds no batch between
        // calls.
        SpriteBatch batch = new SpriteBatch();
        batch.begin();
        // -1 stops the batch from applying its own blend function, so the GL blend state set here
        // stays in effect: color blends over by source alpha, while alpha values add.
        batch.setBlendFunction(-1, -1);
        Gdx.gl.glBlendEquation(GL20.GL_FUNC_ADD);
        Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);

        batch.setColor(color);

        getMaskPath(texture, batch);

        batch.end();
        batch.dispose();
    }

    public void getTextureRegion(TreeMap<Long, Vector2> points, Texture contourBack) {
        getTextureRegion(points);
    }

    @Override
    public Drawable getIcon() {
        Image img = new Image(iconTexture);
        return img.getDrawable();
    }

    private void getMaskPath(TextureRegion drawingTexture, SpriteBatch batch) {
        // Nothing is drawn while the last stamped point lies closer than size times dstMultiplier
        // to the next queued point; that point is dropped.
        if (points.size() != 0) {
            Map.Entry<Long, Vector2> point = points.pollFirstEntry();

            // Only the first polled point is tested; once it passes, the loop stamps every
            // remaining queued point with no further spacing check. Example: size 40 and
            // dstMultiplier 0.5 give a threshold of 20, so with the last stamp at (0,0) a next
            // point at (10,0) is discarded and the later points wait for the next call.
            if (lastPoint == null || !(lastPoint.getValue().dst(point.getValue()) < size * dstMultiplier)) {


                while (point != null) {
                    drawPoint(drawingTexture, point.getValue().x, point.getValue().y,
                            (int) (Math.random() * 90), batch);
                    lastPoint = new AbstractMap.SimpleEntry<Long, Vector2>(point);
                    point = points.pollFirstEntry();
                }
            }
        }
    }

    private void drawPoint(TextureRegion drawingTexture, float x, float y, float angle, SpriteBatch batch) {
        // Integer math gives a size from three quarters of size up to just under five quarters:
        // size 40 yields 40 - 10 + 0..19, so 30 to 49.
        Integer drawingSize = size - (size / 4) + (int) (Math.random() * size / 2);
        // Setting the origin at half the size rotates each dot about its center.
        batch.draw(drawingTexture,
                x - drawingSize / 2,
                y - drawingSize / 2,
                drawingSize / 2,
                drawingSize / 2,
                drawingSize,
                drawingSize,
                1, 1, angle
        );
    }
}
