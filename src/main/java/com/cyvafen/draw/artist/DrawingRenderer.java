/*
 * Composites the colouring screen every frame from back to front. The layers are a tinted canvas
 * background, two full-screen framebuffers of paint (one for free drawing and one for drawing on a
 * contour), the contour, and a frame on top. While processing is true, from processMove until
 * doneProcessing, the current brush draws into one of the two buffers, picked by whether a contour
 * is set. getDrawingPixmap redraws the same layers off screen with a watermark and reads back a
 * cropped pixmap for sharing. It must be constructed on the GL thread after the AssetManager has
 * loaded the watermark, background and frame textures.
 */
package com.cyvafen.draw.artist;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.ScreenUtils;
import com.cyvafen.draw.artist.brush.AbstractBrush;
import com.cyvafen.draw.artist.brush.DrawingColor;
import com.cyvafen.draw.artist.manager.AssetManager;
import com.cyvafen.draw.artist.manager.SizeManager;

import java.util.Map;
import java.util.TreeMap;

public class DrawingRenderer {

    Color canvasColor = Color.WHITE;
    ShaderProgram thresholdShader = new ShaderProgram(Gdx.files.internal("default_vertex.glsl"), Gdx.files.internal("threshold_fragment.glsl"));

    Texture blank;
    FrameBuffer drawingFbo;
    TextureRegion drawingFboTexture;
    FrameBuffer maskedDrawingFbo;
    TextureRegion maskedDrawingFboTexture;
    FrameBuffer shareFbo;
    TextureRegion watermark;

    TextureRegion rendered;

    Texture contour, contourBack, lastTexture;

    SpriteBatch batch;

    TreeMap<Long, Vector2> currentMove;
    AbstractBrush currentBrush;
    Texture canvas, frame;
    boolean processing = false;

    public DrawingRenderer() {
        batch = new SpriteBatch();
        Pixmap blankPixmap = new Pixmap(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), Pixmap.Format.RGBA4444);
        blank = new Texture(blankPixmap);
        blankPixmap.dispose();

        // The drawing buffers keep alpha, so unpainted areas stay see-through. The share buffer is
        // RGB only, which makes its read-back opaque.
        drawingFbo = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth() , Gdx.graphics.getHeight(), false);
        shareFbo = new FrameBuffer(Pixmap.Format.RGB888, Gdx.graphics.getWidth() , Gdx.graphics.getHeight(), false);

        drawingFboTexture = new TextureRegion(drawingFbo.getColorBufferTexture());
        // Framebuffer colour textures come out upside down for SpriteBatch, so the regions are
        // flipped once here to draw upright in render.
        drawingFboTexture.flip(false, true);
        maskedDrawingFbo = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
        maskedDrawingFboTexture = new TextureRegion(maskedDrawingFbo.getColorBufferTexture());
        maskedDrawingFboTexture.flip(false, true);

        watermark = new TextureRegion(AssetManager.getInstance().get("icons/watermark.png", Texture.class));

        // Starts both paint buffers as transparent white, so only the canvas shows until something
        // is painted.
        clear();
        // A shader that fails to compile is only logged; the batch still gets it below.
        if (!thresholdShader.isCompiled()) {
            System.out.println("SHADER_NOT_COMPILED " + thresholdShader.getLog());
        }
        // Every draw made through batch in render uses the threshold shader. getDrawingPixmap
        // builds its own batch, which uses the default shader.
        batch.setShader(thresholdShader);
        canvas = AssetManager.getInstance().get("backgrounds/background_01.png", Texture.class);
        frame = AssetManager.getInstance().get("backgrounds/frame.png", Texture.class);
        // Repeat wrapping lets the canvas tile when a source rectangle larger than the texture is
        // drawn, as getDrawingPixmap does.
        canvas.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    }

    public void setCanvas(Texture canvas, Color color) {
        this.canvas = canvas;
        this.canvasColor = color;
    }

    public void setContour(Texture contour, Texture contourBack) {
        this.contour = contour;
        this.contourBack = contourBack;
    }

    public Pixmap getDrawingPixmap() {
        // A new batch on each call, disposed before returning.
        SpriteBatch shareBatch = new SpriteBatch();
        shareFbo.begin();

        Gdx.gl.glClearColor(1f, 1f, 1f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        shareBatch.begin();

        shareBatch.setColor(canvasColor);
        // Everything in this method is drawn vertically flipped relative to render, with the
        // buffer regions temporarily unflipped, to match the row order of the read-back below.
        shareBatch.draw(canvas, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0, 0, 1280, 720, false, true);
        shareBatch.flush();
        shareBatch.setColor(Color.WHITE);
        if (contour != null) {
            // flip toggles the region's flag, so the second call restores the orientation that
            // render depends on.
            maskedDrawingFboTexture.flip(false, true);
            shareBatch.draw(maskedDrawingFboTexture, 0, 0);
            maskedDrawingFboTexture.flip(false, true);

            shareBatch.draw(contour, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0, 0, 2560, 1440, false, true);
        } else {
            drawingFboTexture.flip(false, true);

            shareBatch.draw(drawingFboTexture, 0, 0);
            drawingFboTexture.flip(false, true);
        }
        // Draws the watermark at 70 percent opacity as a W_UNIT_10 square, placed from SizeManager
        // units.
        shareBatch.setColor(1,1,1,0.7f);
        shareBatch.draw(watermark, SizeManager.W_UNIT_100 - SizeManager.W_UNIT_1 * 17, SizeManager.H_UNIT_100 - SizeManager.W_UNIT_10 * 1.7f, SizeManager.W_UNIT_10, SizeManager.W_UNIT_10);
        shareBatch.end();
        shareBatch.dispose();

        // Reads while shareFbo is still bound, so the pixels come from the share buffer. The
        // region is inset by SizeManager units on each side. The caller owns the returned pixmap
        // and must dispose it.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(SizeManager.W_UNIT_10, SizeManager.H_UNIT_1, Gdx.graphics.getWidth() - SizeManager.W_UNIT_10 - 2 * SizeManager.W_UNIT_1, Gdx.graphics.getHeight() - 7 * SizeManager.H_UNIT_1);
        shareFbo.end();
        return pixmap;

    }


    public void render() {
        batch.begin();
        batch.setColor(canvasColor);
        batch.draw(canvas, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.end();

        // With a contour set, paint goes to the masked buffer and the brush also receives
        // contourBack; otherwise paint goes to the plain buffer.
        if (processing) {
            if (contour != null) {
                maskedDrawingFbo.begin();

                currentBrush.getTextureRegion(currentMove, contourBack);
                maskedDrawingFbo.end();
            } else {
                drawingFbo.begin();

                currentBrush.getTextureRegion(currentMove);
                drawingFbo.end();
            }
        }
        batch.begin();
        batch.setColor(Color.WHITE);
        // Both paint layers are drawn on every frame, so paint left in the plain buffer from
        // before a contour was set still shows.
        batch.draw(drawingFboTexture, 0, 0);
        batch.draw(maskedDrawingFboTexture, 0, 0);
        batch.end();

        // The contour is drawn over the paint so that its lines stay visible.
        if (contour != null) {
            batch.begin();
            batch.setColor(Color.WHITE);
            batch.draw(contour, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            batch.end();
        }
        batch.begin();
        // The frame is drawn last, on top of all other layers.
        batch.draw(frame, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.end();
    }

    public void processMove(AbstractBrush brush, DrawingColor color, TreeMap<Long, Vector2> move) {
        currentBrush = brush;
        currentBrush.setColor(color);
        // Polls points in ascending timestamp order and empties the caller's map, so each point
        // reaches the brush only once.
        Map.Entry<Long, Vector2> point = move.pollFirstEntry();
        while (point != null) {
            currentBrush.addPoint(point);
            point = move.pollFirstEntry();
        }
        // Makes the next render draw the brush into a paint buffer.
        processing = true;
    }

    public void doneProcessing() {
        processing = false;
        // currentBrush is set only by processMove, so this call needs an earlier processMove.
        currentBrush.clearPoints();

    }

    public void clear() {
        drawingFbo.begin();
        // An alpha of 0 keeps cleared buffers transparent over the canvas.
        Gdx.gl.glClearColor(1f, 1f, 1f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        drawingFbo.end();
        maskedDrawingFbo.begin();
        Gdx.gl.glClearColor(1f, 1f, 1f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        maskedDrawingFbo.end();
    }
}
