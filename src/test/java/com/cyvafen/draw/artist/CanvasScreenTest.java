/*
 * Runs the canvas screen's features through Device's touches on the started game. The tests check
 * the controller, the brushes and the UI actors they find by name. They cover strokes, the brush
 * row, the eraser and its mask uniform, colours, the size slider, loading backgrounds and
 * outlines, and which of two picks made in one frame wins. Some checks read private fields through
 * Ui.field, and the eraser test reads shader uniforms through GpuShadow.
 */
package com.cyvafen.draw.artist;

import android.view.MotionEvent;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.cyvafen.draw.artist.brush.AbstractBrush;
import com.cyvafen.draw.artist.brush.DrawingColor;
import com.cyvafen.draw.artist.brush.EraserBrush;
import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.brush.SimpleBrush;
import com.cyvafen.draw.artist.manager.AssetManager;

import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.GpuShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The canvas screen's jobs, through Device's touches on the running game. */
@RunWith(RobolectricTestRunner.class)
public class CanvasScreenTest {

    private final Device device = new Device();
    /**
     * Set by start once the game is running, and read by every test.
     */
    private DrawingProcessController controller;

    private void start() {
        device.start();
        controller = Ui.ui("controller");
    }

    private static <T> T ui(String name) {
        return Ui.ui(name);
    }

    private void tap(Actor actor) {
        Ui.tap(device, actor);
    }

    /**
     * Matches buttons by equals on their user object, and fails the test if none matches.
     */
    private ImageButton buttonFor(List<ImageButton> buttons, Object userObject) {
        for (ImageButton button : buttons) {
            if (userObject.equals(button.getUserObject())) {
                return button;
            }
        }
        throw new AssertionError("no button for " + userObject);
    }

    @Test
    public void dragPaintsAStrokeThatTouchUpEnds() {
        start();
        AbstractBrush brush = controller.getCurrentBrush();

        // Touches use screen pixels with y pointing down. The brush stores points with y pointing
        // up, so a move to y 320 gives HEIGHT − 320.
        device.touch(MotionEvent.ACTION_DOWN, 600, 300);
        device.touch(MotionEvent.ACTION_MOVE, 650, 320);
        // During a drag the renderer processes with the current brush, while currentMove and the
        // brush's points stay empty.
        assertTrue(controller.drawingRenderer.processing);
        assertSame(brush, controller.drawingRenderer.currentBrush);
        assertTrue(controller.currentMove.isEmpty());
        assertTrue(Ui.<Map<?, ?>>field(brush, AbstractBrush.class, "points").isEmpty());
        assertEquals(new Vector2(650, Device.HEIGHT - 320), Ui.<Map.Entry<?, ?>>field(brush, AbstractBrush.class, "lastPoint").getValue());

        device.touch(MotionEvent.ACTION_UP, 650, 320);

        // Lifting ends the stroke: processing stops, points holds one entry, and newMove is set.
        assertFalse(controller.drawingRenderer.processing);
        assertEquals(1, controller.points.size());
        assertTrue(controller.newMove);
    }

    @Test
    public void theCurrentBrushOpensTheRowAndAnotherBecomesCurrent() {
        start();
        List<ImageButton> brushes = ui("brushButtons");
        ImageButton current = ui("lastBrush");
        for (ImageButton button : brushes) {
            // At start only the last-used brush button is visible.
            assertEquals(button == current, button.isVisible());
        }

        tap(current);
        for (ImageButton button : brushes) {
            assertTrue(button.isVisible());
        }
        ImageButton marker = brushes.get(1);
        tap(marker);

        assertEquals("marker", controller.getCurrentBrush().getId());
        // The pick is logged, becomes lastBrush and is checked, and the previous button hides so
        // the row collapses again.
        Ui.assertPicked("brush", "marker");
        assertSame(marker, ui("lastBrush"));
        assertTrue(marker.isChecked());
        assertFalse(current.isVisible());
    }

    @Test
    public void theEraserBecomesCurrentAndTheColoursUncheck() {
        start();
        tap(ui("eraserButton"));

        assertTrue(controller.getCurrentBrush() instanceof EraserBrush);
        for (ImageButton button : CanvasScreenTest.<List<ImageButton>>ui("colorButtons")) {
            assertFalse(button.isChecked());
        }
    }

    @Test
    public void theEraserOffAnOutlineIsNotClippedByTheLastOutlinesMask() {
        start();
        tap(ui("eraserButton"));
        tap(ui("contourButton"));
        tap(Ui.outlineButton(outline -> outline.getId().equals("o1")));
        device.until(() -> controller.currentContour != null, "the outline");
        // The tap on the loaded outline sets the eraser's u_useMask uniform to 1.
        device.tap(700, 300);
        ShaderProgram shader = Ui.field(controller.getCurrentBrush(), EraserBrush.class, "maskShader");
        assertEquals(1f, GpuShadow.uniform(shader.getHandle(), "u_useMask"), 0);

        // The first background takes the outline away.
        tap(ui("canvasButton"));
        // Child 1 is the first background, since the label sits at index 0; picking it clears the
        // contour.
        tap(CanvasScreenTest.<Table>ui("backgroundPopup").getChildren().get(1));
        assertNull(controller.currentContour);
        device.touch(MotionEvent.ACTION_DOWN, 700, 300);
        device.touch(MotionEvent.ACTION_MOVE, 720, 310);
        device.touch(MotionEvent.ACTION_UP, 720, 310);

        // With no outline, a stroke sets u_useMask to 0, so the previous outline's mask no longer
        // clips the eraser.
        assertEquals(0f, GpuShadow.uniform(shader.getHandle(), "u_useMask"), 0);
    }

    @Test
    public void aColourBecomesTheControllersColour() {
        start();
        DrawingColor red = new DrawingColor(0xff0000ff);
        ImageButton button = buttonFor(ui("colorButtons"), red);
        tap(button);

        assertEquals(red, controller.getCurrentColor());
        // 16711680 is 0xFF0000, the red colour's RGB part written in decimal after simple_.
        Ui.assertPicked("color", "simple_16711680");
        assertTrue(button.isChecked());
    }

    @Test
    public void theSizeSliderSetsTheBrushSize() {
        start();
        Slider slider = ui("sizeSlider");
        assertFalse(slider.isVisible());
        tap(ui("sizeButton"));
        assertTrue(slider.isVisible());

        // Takes a point at 90% of the slider's width and half its height in stage coordinates. The
        // stage's y points up, so the touch uses HEIGHT − y.
        Vector2 point = slider.localToStageCoordinates(new Vector2(slider.getWidth() * 0.9f, slider.getHeight() / 2));
        device.tap(point.x, Device.HEIGHT - point.y);

        // The brush size is the slider value rounded, and the same value is logged.
        assertTrue(slider.getValue() > 100);
        assertEquals(Math.round(slider.getValue()), (int) controller.getCurrentBrush().getSize());
        Ui.assertPicked("size", slider.getValue());
    }

    @Test
    public void aBackgroundIsLoadedAndSetOnTheController() {
        start();
        tap(ui("canvasButton"));
        assertTrue(CanvasScreenTest.<Actor>ui("backgroundPopup").isVisible());
        // The label, then the twelve backgrounds: the fifth is the sea.
        tap(CanvasScreenTest.<Table>ui("backgroundPopup").getChildren().get(5));
        // Waits for the texture to load, then runs one frame so the controller picks it up.
        device.until(() -> AssetManager.getInstance().isLoaded("backgrounds/sea_back.png"), "the sea");
        device.frame();

        assertSame(AssetManager.getInstance().get("backgrounds/sea_back.png", Texture.class), controller.getCurrentCanvas());
        // Setting a background also clears the outline.
        assertNull(controller.currentContour);
        Ui.assertPicked("background", "backgrounds/sea_back.png");
    }

    @Test
    public void outlineO1IsLoadedAndSetAsContour() {
        start();
        tap(ui("contourButton"));
        tap(Ui.outlineButton(outline -> outline.getId().equals("o1")));
        device.until(() -> controller.currentContour != null, "the outline");

        assertSame(AssetManager.getInstance().get("outlines/o1_outline.png", Texture.class), controller.currentContour);
        assertSame(AssetManager.getInstance().get("outlines/o1_mask.png", Texture.class), controller.currentContourBack);

        // A stroke on the outline goes through the mask, which takes the point where it began.
        device.touch(MotionEvent.ACTION_DOWN, 700, 300);
        device.touch(MotionEvent.ACTION_MOVE, 720, 310);
        // The mask takes the stroke's first point once the move has happened.
        assertTrue(Ui.<Boolean>field(controller.getCurrentBrush(), SimpleBrush.class, "firstPointSent"));
        device.touch(MotionEvent.ACTION_UP, 720, 310);
    }

    @Test
    public void aLoadedBackgroundPickedWhileAnOutlineLoadsIsKept() {
        start();
        ImageButton button = Ui.outlineButton(outline -> outline.getId().equals("o1"));
        Outline o1 = (Outline) button.getUserObject();
        // Two picks within one frame: o1 has yet to load, the first background is loaded.
        button.toggle();
        ((Button) CanvasScreenTest.<Table>ui("backgroundPopup").getChildren().get(1)).toggle();
        device.until(o1::isReady, "o1");
        device.frame();

        assertNull(controller.currentContour);
        assertSame(AssetManager.getInstance().get("backgrounds/background_01.png", Texture.class), controller.getCurrentCanvas());
    }

    @Test
    public void russianDevicesGetRussianStringsAndGlyphs() {
        Locale before = Locale.getDefault();
        // Russian is the default locale only while the game starts, and the finally block restores
        // it so other tests run in the usual locale.
        Locale.setDefault(new Locale("ru"));
        try {
            start();
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("Размер", CanvasScreenTest.<Label>ui("sizeLabel").getText().toString());
        // The font loaded for Russian must include Cyrillic glyphs such as Ж.
        assertNotNull(AssetManager.getInstance().get("prehist24.ttf", BitmapFont.class).getData().getGlyph('Ж'));
    }
}
