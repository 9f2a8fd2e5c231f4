/*
 * Main menu screen built on libGDX scene2d. show() builds a stage with the app icon in the left
 * half and a column of two buttons in the right half. render() paints a full-window background and
 * then the stage each frame. The painting button switches to the canvas screen and hands on the
 * sharer and rater given to this screen; the more-games button calls the rater and logs an
 * analytics event. Batch and stage are created in show() and released in dispose(), so show() must
 * run first.
 */
package com.cyvafen.draw.artist.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.cyvafen.draw.artist.AnalyticsLogger;
import com.cyvafen.draw.artist.manager.AssetManager;
import com.cyvafen.draw.artist.manager.LocaleManager;
import com.cyvafen.draw.artist.manager.ScreenManager;
import com.cyvafen.draw.artist.manager.SizeManager;
import com.cyvafen.draw.artist.platform.Analytics;
import com.cyvafen.draw.artist.platform.Rater;
import com.cyvafen.draw.artist.platform.Sharer;

import java.util.HashMap;

public class MenuScreen implements Screen {

    private SpriteBatch batch;

    private Stage stage;
    private Table table;

    /**
     * Platform hooks kept only to pass on to the canvas screen or, for the rater, to open more
     * games.
     */
    private Sharer sharer;
    private Rater rater;

    public MenuScreen(Sharer sharer, Rater rater) {
        this.sharer = sharer;
        this.rater = rater;
    }

    @Override
    public void show() {
        batch = new SpriteBatch();

        stage = new Stage();
        // Routes input to the stage so its buttons receive clicks.
        Gdx.input.setInputProcessor(stage);

        table = new Table();
        // Leaves a 50-pixel strip free at the bottom; on a 1280x720 window the table spans
        // 1280x670 starting at y=50.
        table.setBounds(0, 50, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() - 50);
        stage.addActor(table);

        Image icon = new Image(AssetManager.getInstance().get("icons/icon.png", Texture.class));
        // fillY scales the texture to the cell height and keeps its aspect ratio, so its width can
        // differ from the half-screen cell.
        icon.setScaling(Scaling.fillY);

        // First column: the icon takes the left half of the width and the full table height,
        // anchored to the top.
        table.top().add(icon).width(Gdx.graphics.getWidth() / 2).height(Gdx.graphics.getHeight() - 50);

        Table buttonTable = new Table();

        ImageTextButton.ImageTextButtonStyle paintingButtonStyle = new ImageTextButton.ImageTextButtonStyle();
        // Wrapping each texture in an Image and taking its drawable gives the Drawable type the
        // style fields need.
        paintingButtonStyle.up = new Image(AssetManager.getInstance().get("icons/green_long_button.png", Texture.class)).getDrawable();
        paintingButtonStyle.down = new Image(AssetManager.getInstance().get("icons/green_long_button_push.png", Texture.class)).getDrawable();
        paintingButtonStyle.imageUp = new Image(AssetManager.getInstance().get("icons/painting_icon.png", Texture.class)).getDrawable();
        paintingButtonStyle.font = AssetManager.getInstance().get("prehist24.ttf", BitmapFont.class);
        // Text rests one height unit up and sits half a unit up while pressed, so the label drops
        // by half a unit to look pushed.
        paintingButtonStyle.unpressedOffsetY = paintingButtonStyle.checkedOffsetY = SizeManager.H_UNIT_1;
        paintingButtonStyle.pressedOffsetY = 0.5f * SizeManager.H_UNIT_1;

        ImageTextButton paintingButton = new ImageTextButton(LocaleManager.getInstance().t("painting"), paintingButtonStyle);
        // Icon is aligned right and text left so the two meet in the middle of the button.
        paintingButton.getImage().setAlign(Align.right);
        paintingButton.getLabel().setAlignment(Align.left);
        // Image cell is 2 width units and label cell 2.5; both heights are H_UNIT_10 plus
        // H_UNIT_1, the button height used below.
        paintingButton.getImageCell().width(2 * SizeManager.W_UNIT_10).
                height(SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1);
        paintingButton.getLabelCell().width(2.5f * SizeManager.W_UNIT_10).
                height(SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1);
        paintingButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // ChangeListener fires when the button is clicked; the canvas screen receives the
                // same platform hooks this screen got.
                ScreenManager.getInstance().show(ScreenManager.CustomScreen.CANVAS_SCREEN, sharer, rater);
            }
        });
        // Painting button gets a fixed 3.5 width units, with one height unit of padding beneath it
        // to separate it from the next row.
        buttonTable.add(paintingButton).size(SizeManager.W_UNIT_10 * 3.5f,
                SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1).pad(0, 0, SizeManager.H_UNIT_1, 0);
        // Starts a new row so the more-games button stacks below.
        buttonTable.row();

        TextButton.TextButtonStyle moreButtonStyle = new TextButton.TextButtonStyle();
        moreButtonStyle.up = new Image(AssetManager.getInstance().get("icons/blue_long_button.png", Texture.class)).getDrawable();
        moreButtonStyle.down = new Image(AssetManager.getInstance().get("icons/blue_long_button_push.png", Texture.class)).getDrawable();
        // Same push effect as above but from a two-unit rest offset: 2 units released, 1.5
        // pressed.
        moreButtonStyle.unpressedOffsetY = moreButtonStyle.checkedOffsetY = SizeManager.H_UNIT_1 * 2;
        moreButtonStyle.pressedOffsetY = 1.5f * SizeManager.H_UNIT_1;
        moreButtonStyle.font = AssetManager.getInstance().get("prehist24.ttf", BitmapFont.class);

        TextButton moreButton = new TextButton(LocaleManager.getInstance().t("more_games"), moreButtonStyle);
        moreButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                rater.moreGames();
                // Logged as a SEARCH event with an empty parameter map.
                AnalyticsLogger.getInstance().log(Analytics.Event.SEARCH, new HashMap<Analytics.Param, Object>());
            }
        });
        // Width is a third of W_UNIT_100, with two height units of padding on top.
        buttonTable.add(moreButton).size(SizeManager.W_UNIT_100 / 3,
                SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1).pad(2 * SizeManager.H_UNIT_1, 0, 0, 0);

        // Second column of the outer table: the button column takes the other half of the width.
        table.add(buttonTable).width(Gdx.graphics.getWidth() / 2);
    }

    @Override
    public void render(float delta) {
        // Clears the previous frame before the background is drawn.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.begin();
        // Background is stretched to the whole window and looked up from AssetManager every frame.
        batch.draw(AssetManager.getInstance().get("backgrounds/startscreen_back.png", Texture.class), 0, 0, Gdx.graphics.getWidth(),
                Gdx.graphics.getHeight());
        batch.end();

        // Stage is drawn after the batch so the icon and buttons appear over the background.
        stage.act(delta);
        stage.draw();
    }

    /**
     * Layout sizes come from the window size read in show(); nothing is recomputed here.
     */
    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * Batch and stage stay alive here; they are released only in dispose().
     */
    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        // Both objects are created in show(), so dispose() relies on show() having run.
        batch.dispose();
        stage.dispose();
    }
}
