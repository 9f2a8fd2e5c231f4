/*
 * Turns touch input into brush strokes. touchDown starts a map of timestamped points, and
 * touchDragged adds to it. After each of these events the map goes to DrawingRenderer.processMove,
 * which drains it into the current brush. touchUp records the stroke and ends the renderer's
 * processing. The controller also forwards brush, colour, canvas and contour to its renderer, so
 * setCurrentBrush and setCurrentColor must run before the first touch. share grabs a rendered
 * pixmap and writes it out only if the Sharer grants permissions.
 */
package com.cyvafen.draw.artist;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.cyvafen.draw.artist.brush.AbstractBrush;
import com.cyvafen.draw.artist.brush.DrawingColor;
import com.cyvafen.draw.artist.platform.Rater;
import com.cyvafen.draw.artist.platform.Sharer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class DrawingProcessController implements InputProcessor {

    /**
     * One brush-and-stroke pair is appended on every touchUp.
     */
    ArrayList<Map.Entry<AbstractBrush, TreeMap<Long, Vector2>>> points = new ArrayList<>();
    AbstractBrush currentBrush;
    DrawingColor currentColor;
    TreeMap<Long, Vector2> currentMove;
    /**
     * False from touchDown until the matching touchUp, true between strokes.
     */
    boolean newMove = true;
    Sharer sharer;
    Rater rater;

    DrawingRenderer drawingRenderer = new DrawingRenderer();
    Texture currentContour;
    Texture currentContourBack;
    Texture currentCanvas;
    Color currentCanvasColor;

    public DrawingProcessController(Sharer sharer, Rater rater) {
        this.sharer = sharer;
        this.rater = rater;
    }

    public Sharer getSharer() {
        return sharer;
    }

    public void setCurrentBrush(AbstractBrush brush) {
        currentBrush = brush;
    }

    public AbstractBrush getCurrentBrush() {
        return currentBrush;
    }

    public Texture getCurrentCanvas() {
        return currentCanvas;
    }

    public void setCurrentCanvas(Texture canvas, Color color) {
        currentCanvas = canvas;
        currentCanvasColor = color;
        drawingRenderer.setCanvas(canvas, color);
    }

    public void setCurrentContour(Texture contour, Texture contourBack) {
        currentContour = contour;
        currentContourBack = contourBack;
        drawingRenderer.setContour(contour, contourBack);
    }

    public void draw() {
        drawingRenderer.render();
    }

    public void rate() {
        rater.rate();
    }


    public void share() {
        // Captured right away on the calling thread; the save runnable disposes it after writing
        // the PNG.
        final Pixmap pixmap = drawingRenderer.getDrawingPixmap();
        Runnable saveFileProcess = new Runnable() {
            @Override
            public void run() {
                // Fixed file name on external storage, so each share overwrites the previous
                // image.
                FileHandle fh = Gdx.files.external("imageblablabla.png");
                PixmapIO.writePNG(fh, pixmap);
                pixmap.dispose();
                sharer.share(fh.file());
            }
        };
        Runnable permissionsDenied = new Runnable() {
            @Override
            public void run() {
            }
        };
        // The Sharer decides which runnable runs; the denied path does nothing.
        sharer.checkPermissions(saveFileProcess, permissionsDenied);
    }

    /**
     * Key events return false so that other input processors can still receive them.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    public void setCurrentColor(DrawingColor drawingColor) {
        currentColor = drawingColor;
    }

    /**
     * Returns the stored DrawingColor as a Color, which compiles only because DrawingColor is a
     * Color subtype.
     */
    public Color getCurrentColor() {
        return currentColor;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        currentMove = new TreeMap<>();
        // libGDX touch y counts from the top, while drawing counts from the bottom. With a height
        // of 720, screenY 100 becomes y 620. Keys are milliseconds, so a second point within the
        // same millisecond replaces the first.
        currentMove.put(System.currentTimeMillis(), new Vector2(screenX, Gdx.graphics.getHeight() - screenY));
        drawingRenderer.processMove(currentBrush, currentColor, currentMove);
        newMove = false;
        return true;
    }

    public void clearCanvas() {
        drawingRenderer.clear();
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Relies on touchDown having created currentMove for this pointer sequence.
        points.add(new AbstractMap.SimpleEntry<AbstractBrush, TreeMap<Long, Vector2>>(currentBrush, currentMove));
        currentMove.clear();
        // Stops the renderer drawing with the brush and clears the brush's accumulated points.
        drawingRenderer.doneProcessing();
        newMove = true;
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        currentMove.put(System.currentTimeMillis(), new Vector2(screenX, Gdx.graphics.getHeight() - screenY));
        drawingRenderer.processMove(currentBrush, currentColor, currentMove);
        return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

}
