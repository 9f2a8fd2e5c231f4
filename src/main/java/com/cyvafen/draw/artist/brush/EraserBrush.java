/*
 * Erases by stamping the brush texture along straight segments between queued points, using a
 * blend that leaves destination color untouched and lowers destination alpha. It owns a
 * SpriteBatch bound to a shader whose uniforms are set once in the constructor. The overload
 * taking contourBack binds that texture on unit 4 and turns u_useMask on, while the other overload
 * turns it off. firstPointSent makes u_firstPoint go to the shader once per stroke, and
 * clearPoints resets it.
 */
package com.cyvafen.draw.artist.brush;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.AbstractMap;
import java.util.Map;
import java.util.TreeMap;

public class EraserBrush extends AbstractBrush {
    TextureRegion texture;
    TextureRegion iconTexture;
    SpriteBatch batch;

    ShaderProgram maskShader = new ShaderProgram(
            Gdx.files.internal("default_vertex.glsl"),
            Gdx.files.internal("mask_fragment.glsl")
    );

    boolean rotating = true;
    boolean firstPointSent = false;

    public EraserBrush(String id, Texture texture, Texture icon) {
        super(id);
        this.texture = new TextureRegion(texture);
        this.texture.setRegion(0, 0, 128, 128);
        this.iconTexture = new TextureRegion(icon);

        // The batch holds up to 1000 sprites per flush and draws with maskShader.
        batch = new SpriteBatch(1000, maskShader);

        maskShader.begin();
        // u_mask reads texture unit 4, where getTextureRegion binds contourBack; u_maskMultiplier
        // scales pixel coordinates into 0..1, for example 1/1080 on a screen 1080 pixels wide.
        maskShader.setUniformi("u_mask", 4);
        Vector2 multiplier = new Vector2(1f / Gdx.graphics.getWidth(), 1f / Gdx.graphics.getHeight());
        maskShader.setUniformf("u_maskMultiplier", multiplier);
        System.out.println(multiplier);
        maskShader.end();

        batch.setShader(maskShader);
    }

    public EraserBrush(String id, Texture texture, Texture icon, boolean rotating) {
        this(id, texture, icon);
        this.rotating = rotating;
    }

    public void getTextureRegion(TreeMap<Long, Vector2> points, Texture contourBack) {
        ShaderProgram shader = batch.getShader();

        contourBack.bind(4);
        // Restores unit 0 as the active unit so the batch binds brush textures there while unit 4
        // keeps contourBack.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

        batch.begin();

        // Set after begin() because the uniform goes to the shader the batch has just bound.
        // Coordinates are normalized, so x 540 on a screen 1080 pixels wide becomes 0.5.
        if (!firstPointSent && this.points.size() > 1) {
            firstPointSent = true;
            Vector2 firstPoint = this.points.firstEntry().getValue();
            shader.setUniformf("u_firstPoint",
                    new Vector2(
                            firstPoint.x / Gdx.graphics.getWidth(),
                            firstPoint.y / Gdx.graphics.getHeight()
                    )
            );
        }

        shader.setUniformf("u_useMask", 1f);

        batch.setColor(color);

        batch.setBlendFunction(-1, -1);
        // Color channels compute source times zero plus destination, so color is unchanged; alpha
        // becomes destination alpha times (1 - source alpha) minus source alpha squared, so each
        // stamp reduces coverage.
        Gdx.gl.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_REVERSE_SUBTRACT);
        Gdx.gl.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        getMaskPath(batch);

        batch.end();

        // Resets the equation so later drawing adds again instead of subtracting alpha.
        Gdx.gl.glBlendEquation(GL20.GL_FUNC_ADD);
    }

    public void getTextureRegion(TreeMap<Long, Vector2> points) {
        batch.begin();

        batch.getShader().setUniformf("u_useMask", 0f);

        batch.setColor(color);

        batch.setBlendFunction(-1, -1);
        Gdx.gl.glBlendEquationSeparate(GL20.GL_FUNC_ADD, GL20.GL_FUNC_REVERSE_SUBTRACT);
        Gdx.gl.glBlendFuncSeparate(GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        getMaskPath(batch);

        batch.end();

        Gdx.gl.glBlendEquation(GL20.GL_FUNC_ADD);
    }

    @Override
    public Drawable getIcon() {
        Image img = new Image(iconTexture);
        return img.getDrawable();
    }

    private void getMaskPath(SpriteBatch batch) {
        if (points.size() != 0) {
            // A stroke needs two points to start, and the first of them becomes lastPoint without
            // being stamped; afterwards a single queued point is enough because lastPoint carries
            // over between calls.
            if (isDrawing || points.size() > 1) {
                if (!isDrawing) {
                    lastPoint = points.pollFirstEntry();
                    isDrawing = true;
                }

                Map.Entry<Long, Vector2> point = points.pollFirstEntry();

                while (point != null) {
                    Bezier<Vector2> line = new Bezier(lastPoint.getValue(), point.getValue());
                    int segmentsNumber = 10;
                    float len = line.approxLength(segmentsNumber);
                    // Gives one stamp per unit of length: from (0,0) to (5,0) len is 5 and step is
                    // 0.2, so stamps fall near 0.2, 0.4 and on up to 1.0. Starting at step skips
                    // lastPoint, which ended the previous segment. Coinciding points give len 0,
                    // an infinite step, and no stamps.
                    float step = 1 / len;

                    for (float i = step; i <= 1f; i += step) {
                        Vector2 value = new Vector2();
                        line.valueAt(value, i);
                        float angle = 0;

                        if (rotating) {
                            Vector2 anglePoint = new Vector2();
                            line.derivativeAt(anglePoint, i);
                            // The derivative gives the segment's direction in degrees, and
                            // drawPoint receives that angle plus 90.
                            angle = anglePoint.angle();
                        }

                        drawPoint(value.x, value.y, 90 + angle, batch);
                    }
                    lastPoint = new AbstractMap.SimpleEntry<Long, Vector2>(point);
                    point = points.pollFirstEntry();
                }
            }
        }
    }

    private void drawPoint(float x, float y, float angle, SpriteBatch batch) {
        batch.draw(texture,
                x - size / 2,
                y - size / 2,
                size / 2,
                size / 2,
                size, size, 1, 1,
                angle
        );
    }

    @Override
    public void clearPoints() {
        super.clearPoints();
        firstPointSent = false;
    }
}
