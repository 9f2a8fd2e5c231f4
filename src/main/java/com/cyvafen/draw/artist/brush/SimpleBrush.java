/*
 * Paints a continuous line by stamping one 128x128 cell of the brush texture at every unit of
 * length along straight segments between queued points, each stamp at a tenth of the color's alpha
 * so overlaps build up. It owns a SpriteBatch and a mask shader set up once in the constructor.
 * The overload taking contourBack binds that texture on unit 4, sends the stroke's first point
 * once and turns u_useMask on, while the other overload turns it off. setColor chooses the texture
 * cell, and clearPoints resets firstPointSent along with the queue.
 */
package com.cyvafen.draw.artist.brush;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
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

public class SimpleBrush extends AbstractBrush {
    TextureRegion texture;
    TextureRegion iconTexture;
    SpriteBatch batch;

    ShaderProgram maskShader = new ShaderProgram(
            Gdx.files.internal("default_vertex.glsl"),
            Gdx.files.internal("mask_fragment.glsl")
    );

    boolean rotating = true;
    boolean firstPointSent = false;

    public SimpleBrush(String id, Texture texture, Texture icon, Texture colors) {
        super(id);
        this.texture = new TextureRegion(texture);
        this.texture.setRegion(0, 0, 128, 128);
        this.iconTexture = new TextureRegion(icon);
        this.colors = new TextureRegion(colors);

        // A failed compile is only logged, and construction continues with that shader.
        if (!maskShader.isCompiled()) {
            System.out.println("SHADER_NOT_COMPILED " + maskShader.getLog());
        }

        batch = new SpriteBatch(1000, maskShader);

        maskShader.begin();
        // Unit 4 is where getTextureRegion binds contourBack; the multiplier turns pixel
        // coordinates into 0..1, for example 1/720 on a screen 720 pixels high.
        maskShader.setUniformi("u_mask", 4);
        Vector2 multiplier = new Vector2(1f / Gdx.graphics.getWidth(), 1f / Gdx.graphics.getHeight());
        maskShader.setUniformf("u_maskMultiplier", multiplier);
        System.out.println(multiplier);
        maskShader.end();

        batch.setShader(maskShader);
    }

    public SimpleBrush(String id, Texture texture, Texture icon, Texture colors, boolean rotating) {
        this(id, texture, icon, colors);
        this.rotating = rotating;
    }

    @Override
    public void setColor(DrawingColor c) {
        // Gradients select cells at x 128 to 512 and a white, fully opaque tint so the cell's
        // colors show unchanged; unlike DottedBrush, the incoming alpha is not kept.
        int texType = 0;

        switch (c.getCurrentGradient()) {
            case Rainbow: {
                texType = 128;
                c = new DrawingColor(1, 1, 1, 1);
                break;
            }
            case Green: {
                texType = 256;
                c = new DrawingColor(1, 1, 1, 1);
                break;
            }
            case Blue: {
                texType = 384;
                c = new DrawingColor(1, 1, 1, 1);
                break;
            }
            case Yellow: {
                texType = 512;
                c = new DrawingColor(1, 1, 1, 1);
                break;
            }
        }

        super.setColor(c);
        texture.setRegion(texType, 0, 128, 128);
    }

    public void getTextureRegion(TreeMap<Long, Vector2> points) {
        ShaderProgram shader = batch.getShader();

        batch.begin();

        shader.setUniformf("u_useMask", 0f);

        // -1 keeps the batch from overriding the blend state set next: color blends over by source
        // alpha, and alpha values add.
        batch.setBlendFunction(-1, -1);
        Gdx.gl.glBlendEquation(GL20.GL_FUNC_ADD);
        Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);

        Color drawingColor = new Color(color);
        // Copying keeps the brush's own color unchanged. Each stamp uses 10% of the color's alpha,
        // and with one stamp per unit of length neighbouring stamps overlap and build up the
        // visible opacity.
        drawingColor.a *= 0.1;
        batch.setColor(drawingColor);

        getMaskPath(texture, batch);

        batch.end();
    }

    public void getTextureRegion(TreeMap<Long, Vector2> points, Texture contourBack) {
        ShaderProgram shader = batch.getShader();

        contourBack.bind(4);
        // Reactivating unit 0 leaves contourBack on unit 4 while the batch binds the brush texture
        // on unit 0.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

        batch.begin();

        // Requires more than one queued point, so the value sent is the first point of the stroke;
        // it is normalized, so y 360 on a screen 720 pixels high becomes 0.5.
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

        batch.setBlendFunction(-1, -1);
        Gdx.gl.glBlendEquation(GL20.GL_FUNC_ADD);
        Gdx.gl.glBlendFuncSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_ONE, GL20.GL_ONE);

        Color drawingColor = new Color(color);
        drawingColor.a *= 0.1;
        batch.setColor(drawingColor);

        getMaskPath(texture, batch);

        batch.end();
    }

    @Override
    public Drawable getIcon() {
        Image img = new Image(iconTexture);
        return img.getDrawable();
    }

    private void getMaskPath(TextureRegion drawingTexture, SpriteBatch batch) {
        if (points.size() != 0) {
            // The first point of a stroke only seeds lastPoint; later calls can draw from a single
            // queued point because lastPoint carries over.
            if (isDrawing || points.size() > 1) {
                if (!isDrawing) {
                    lastPoint = points.pollFirstEntry();
                    isDrawing = true;
                }

                Map.Entry<Long, Vector2> point = points.pollFirstEntry();

                while (point != null) {
                    Bezier<Vector2> line = new Bezier(lastPoint.getValue(), point.getValue());
                    int segmentsNumber = 2;
                    float len = line.approxLength(segmentsNumber);
                    // Two samples suffice to measure a straight segment. A step of 1/len puts one
                    // stamp per unit, so a length of 4 gives a step of 0.25. Starting at step
                    // skips lastPoint, which ended the previous segment. Equal points give length
                    // 0, an infinite step and no stamps.
                    float step = 1 / len;

                    for (float i = step; i <= 1f; i += step) {
                        Vector2 value = new Vector2();
                        line.valueAt(value, i);
                        float angle = 0;

                        if (rotating) {
                            Vector2 anglePoint = new Vector2();
                            line.derivativeAt(anglePoint, i);
                            angle = anglePoint.angle();
                        }

                        // Rotation follows the segment direction plus 90 degrees when rotating is
                        // set, and is 90 otherwise.
                        drawPoint(drawingTexture, value.x, value.y, angle + 90, batch);
                    }
                    lastPoint = new AbstractMap.SimpleEntry<Long, Vector2>(point);
                    point = points.pollFirstEntry();
                }
            }
        }
    }

    private void drawPoint(TextureRegion drawingTexture, float x, float y, float angle, SpriteBatch batch) {
        // size/2 uses integer division, so an odd size of 31 offsets the stamp by 15 and it sits
        // half a unit off center.
        batch.draw(drawingTexture,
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
