/*
 * Runs the drawing screen, with the CanvasUI stage drawn over the DrawingProcessController's
 * canvas. One InputMultiplexer passes each event along until a processor consumes it: first the
 * stage, then an adapter that closes popups on touch and takes the back key, and last the
 * controller that paints. show must run before input arrives, because it installs that multiplexer
 * and catches the back key. render clears the screen, draws the canvas, and then acts and draws
 * the stage on top.
 */
package com.cyvafen.draw.artist.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.cyvafen.draw.artist.DrawingProcessController;
import com.cyvafen.draw.artist.manager.ScreenManager;
import com.cyvafen.draw.artist.platform.Rater;
import com.cyvafen.draw.artist.platform.Sharer;
import com.cyvafen.draw.artist.stage.ui.CanvasUI;

/**
 * Drawing screen: the controller's canvas with the CanvasUI stage over it. Touches go to the
 * stage first, then close the popups, then paint; the back key opens the main menu.
 */
public class CanvasScreen extends ScreenAdapter {

    /**
     * Kept only so the back key can pass them on to the menu screen.
     */
    private final Sharer sharer;
    private final Rater rater;
    /**
     * The last processor in the chain, so it gets only the touches that the stage and the adapter
     * did not consume.
     */
    private final DrawingProcessController controller;
    private final Stage stage;
    private final InputMultiplexer input;

    public CanvasScreen(Sharer sharer, Rater rater) {
        this.sharer = sharer;
        this.rater = rater;
        controller = new DrawingProcessController(sharer, rater);
        stage = new Stage();
        // Final so that the anonymous adapter below can capture it.
        final CanvasUI canvasUI = new CanvasUI(controller);
        stage.addActor(canvasUI);

        // Order matters: the stage comes first so widgets consume their own touches. If the stage
        // came after the controller, taps on buttons would also paint the canvas.
        input = new InputMultiplexer(stage, new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // When hidePopups returns true, the touch stops here, so a tap that dismisses a
                // popup never reaches the controller as a stroke.
                return canvasUI.hidePopups();
            }

            @Override
            public boolean keyDown(int keycode) {
                // Other keys return false and fall through to the controller.
                if (keycode != Input.Keys.BACK) {
                    return false;
                }
                // Qualified with CanvasScreen.this because a bare this inside the adapter is the
                // anonymous class.
                ScreenManager.getInstance().show(ScreenManager.CustomScreen.MENU_SCREEN, CanvasScreen.this.sharer, CanvasScreen.this.rater);
                return true;
            }
        }, controller);
    }

    @Override
    public void show() {
        // Without catching BACK, Android handles the key itself and keyDown never sees it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Runs on every show, so coming back from the menu reinstalls this screen's processors.
        Gdx.input.setInputProcessor(input);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The canvas is drawn before the stage so the UI stays on top.
        controller.draw();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void dispose() {
        stage.dispose();
    }
}
