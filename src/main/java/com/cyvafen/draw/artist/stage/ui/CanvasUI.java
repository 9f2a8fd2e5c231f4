/*
 * Builds the drawing screen's controls as one scene2d group and turns taps on them into calls on a
 * DrawingProcessController. The constructor lays out a left column (menu, a brush row that
 * collapses to one button, size, background and outline toggles) above a bottom row of colour
 * swatches and an eraser. It then adds hidden popups for backgrounds, outlines, the menu and
 * subscriptions, and ends with init(), which selects the first brush and colour. Background and
 * outline picks go through loadCanvas/loadOutline, which apply the pick at once or leave it
 * pending for draw() to apply later. Each time the group is drawn, draw() also polls
 * OutlineManager and SubscriptionManager to rebuild the outline grid, refresh prices and show the
 * success popup, and it swaps in outline icons as they become ready.
 */
package com.cyvafen.draw.artist.stage.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.cyvafen.draw.artist.AnalyticsLogger;
import com.cyvafen.draw.artist.DrawingProcessController;
import com.cyvafen.draw.artist.brush.AbstractBrush;
import com.cyvafen.draw.artist.brush.DrawingColor;
import com.cyvafen.draw.artist.brush.EraserBrush;
import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.brush.SimpleBrush;
import com.cyvafen.draw.artist.manager.AssetManager;
import com.cyvafen.draw.artist.manager.LocaleManager;
import com.cyvafen.draw.artist.manager.OutlineManager;
import com.cyvafen.draw.artist.manager.SizeManager;
import com.cyvafen.draw.artist.manager.SubscriptionManager;
import com.cyvafen.draw.artist.platform.Analytics;
import com.cyvafen.draw.artist.platform.IABInterface;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * A Group draws and hit-tests its children in the order they were added, so the popups added after
 * the main table sit above it and take touches first.
 */
public class CanvasUI extends Group
{
    /**
     * This toggle has no checked drawable. Its checked state alone decides whether menuPopup is
     * shown.
     */
    private ImageButton menuButton;

    /**
     * canvasButton, sizeButton and contourButton exclude each other: checking one unchecks the
     * other two, and their listeners then hide their own panels.
     */
    private ImageButton     canvasButton;
    /**
     * The regular brush button that is currently chosen and stays visible when the brush row is
     * collapsed. It is null only until init() runs, and it is never the eraser button.
     */
    private ImageButton     lastBrush;
    private ImageButton     sizeButton;
    private ImageButton     eraserButton;
    private ImageButton     contourButton;
    /**
     * A floating slider added straight to this group, not to a table cell. It and sizeLabel are
     * shown only while sizeButton is checked.
     */
    private Slider          sizeSlider;
    private Label           sizeLabel;
    /**
     * At most one of loadingCanvas and loadingOutline is non-null, because each load method clears
     * the other. draw() applies whichever is pending once its data is ready.
     */
    private Canvas          loadingCanvas;
    private Outline         loadingOutline;

    /**
     * brushButtons and colorButtons keep the order of the brushes and colors arrays, so index 0 is
     * the default that init() selects. The eraser button is in neither list.
     */
    private ArrayList<ImageButton> brushButtons    = new ArrayList<>();
    private ArrayList<ImageButton> colorButtons    = new ArrayList<>();
    private ArrayList<ImageButton> outlineButtons  = new ArrayList<>();

    /**
     * True once every outline button shows its real icon. draw() then stops polling icons until
     * fillOutlines() rebuilds the grid and resets this flag.
     */
    private boolean outlinesLoaded = false;

    /**
     * Field initializers run before the constructor body, so these textures are fetched from the
     * AssetManager as soon as a CanvasUI is created. The array order sets the button order in the
     * brush row.
     */
    AbstractBrush[] brushes =
    {
        new SimpleBrush("pencil",
                AssetManager.getInstance().get("brushes/brush_01.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_icon_01.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_colors_01.png", Texture.class)),
        new SimpleBrush("marker",
                AssetManager.getInstance().get("brushes/brush_02.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_icon_02.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_colors_02.png", Texture.class),
                false),
        new SimpleBrush("brush",
                AssetManager.getInstance().get("brushes/brush_03.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_icon_03.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_colors_03.png", Texture.class)),
        new SimpleBrush("wide",
                AssetManager.getInstance().get("brushes/brush_04.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_icon_04.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_colors_04.png", Texture.class)),
        new SimpleBrush("soft",
                AssetManager.getInstance().get("brushes/brush_05.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_icon_05.png", Texture.class),
                AssetManager.getInstance().get("brushes/brush_colors_05.png", Texture.class))
    };

    /**
     * Shares its stroke texture with the third brush but has its own icon. It is chosen through
     * its own button in the bottom row, not through the brush row.
     */
    EraserBrush eraserBrush = new EraserBrush("eraser",
            AssetManager.getInstance().get("brushes/brush_03.png", Texture.class),
            AssetManager.getInstance().get("icons/eraser.png", Texture.class));

    /**
     * One swatch button per entry, placed along the bottom row in this order, and entry 0 is
     * selected by init(). The last four entries are gradients rather than single colours.
     */
    DrawingColor[] colors =
    {
            new DrawingColor(0xff),//black
            new DrawingColor(0x959595ff),//gray
            new DrawingColor(0xffffffff),//white
            new DrawingColor(0xff0000ff),//red
            new DrawingColor(0xf39c11ff),//orange
            new DrawingColor(0xf7f160ff),//yellow
            new DrawingColor(0x00d41dff),//green
            new DrawingColor(0x31c0f3ff),//lightblue
            new DrawingColor(0x0066ffff),//blue
            new DrawingColor(0x9b58b5ff),//purple
            new DrawingColor(DrawingColor.Gradient.Rainbow),//gradient
            new DrawingColor(DrawingColor.Gradient.Yellow),//gradientYellow
            new DrawingColor(DrawingColor.Gradient.Green),//gradientGreen
            new DrawingColor(DrawingColor.Gradient.Blue),//gradientBlue
    };

    /**
     * Receives every drawing change made here: brush, colour, size, background, outline, share and
     * rate.
     */
    DrawingProcessController controller;

    /**
     * All popup tables are built hidden in the constructor. They are shown either by their toggle
     * buttons or by a change in subscription state.
     */
    private Table backgroundPopup;
    private Table contourPopup;
    private Table contoursTable;

    private Table menuPopup;
    private Table subscriptionPopup;
    /**
     * Kept as fields because fillPrices() rewrites their labels whenever prices change.
     */
    private TextButton weekButton;
    private TextButton monthButton;
    private Table subscriptionSuccessPopup;

    public CanvasUI(DrawingProcessController controller)
    {
        // Must be set first, because loadCanvas(canvases[0]) and init() below both call into the
        // controller during construction.
        this.controller = controller;

        //base ui table
        Table uiTable = new Table();
        // The main table has two rows: the left column cell from leftButtons(), then, after row(),
        // the bottom strip from bottomButtons().
        uiTable.setSize(SizeManager.W_UNIT_100, SizeManager.H_UNIT_100);
        uiTable.setPosition(0, 0);
        addActor(uiTable);

        //left buttons
        leftButtons(uiTable);

        uiTable.row();

        //bottom buttons
        bottomButtons(uiTable);

        //background popup
        {
            // This popup has the same position and size as the outline popup, so the two overlap.
            // Their toggles uncheck each other, which keeps only one of them open.
            backgroundPopup = new Table();
            backgroundPopup.setVisible(false);
            backgroundPopup.setBackground(new Image(AssetManager.getInstance().get("icons/frame.png", Texture.class)).getDrawable());
            backgroundPopup.setPosition(SizeManager.H_UNIT_100 * 2 / 11, SizeManager.H_UNIT_100 / 6);
            backgroundPopup.setSize(SizeManager.W_UNIT_100 / 3, SizeManager.H_UNIT_1 * 39);

            Label.LabelStyle backgroundLabelStyle = new Label.LabelStyle(AssetManager.getInstance().get("prehist28.ttf", BitmapFont.class), Color.WHITE);
            // The title spans four columns so that it sits over the four-wide grid of thumbnails
            // below.
            backgroundPopup.add(new Label(LocaleManager.getInstance().t("background"), backgroundLabelStyle)).colspan(4).padBottom(SizeManager.H_UNIT_10 / 4);
            backgroundPopup.row();

            // Each entry pairs a thumbnail path with a full texture path and a tint colour. The
            // third entry reuses the first texture but with a different tint.
            Canvas[] canvases =
            {
                    new Canvas("backgrounds/background_01_icon.png", "backgrounds/background_01.png", Color.WHITE),
                    new Canvas("backgrounds/picture_back_icon.png", "backgrounds/picture_back.png", Color.WHITE),
                    new Canvas("backgrounds/background_03_icon.png", "backgrounds/background_01.png", new Color(0x54BAFFFF)),
                    new Canvas("backgrounds/field_back_icon.png", "backgrounds/field_back.png", Color.WHITE),
                    new Canvas("backgrounds/sea_back_icon.png", "backgrounds/sea_back.png", Color.WHITE),
                    new Canvas("backgrounds/background_06_icon.png", "backgrounds/background_06.png", Color.WHITE),
                    new Canvas("backgrounds/space_back_icon.png", "backgrounds/space_back.png", Color.WHITE),
                    new Canvas("backgrounds/background_08_icon.png", "backgrounds/background_08.png", Color.WHITE),
                    new Canvas("backgrounds/background_09_icon.png", "backgrounds/background_09.png", Color.WHITE),
                    new Canvas("backgrounds/background_10_icon.png", "backgrounds/background_10.png", Color.WHITE),
                    new Canvas("backgrounds/table_back_icon.png", "backgrounds/table_back.png", Color.WHITE),
                    new Canvas("backgrounds/window_back_icon.png", "backgrounds/window_back.png", Color.WHITE)
            };

            // Counts the buttons on the current row and starts a new row after four. Twelve
            // backgrounds therefore give three rows of four.
            int onLine = 0;
            for (Canvas canvas : canvases)
            {
                ImageButton.ImageButtonStyle canvasButtonStyle = new ImageButton.ImageButtonStyle();
                canvasButtonStyle.imageUp = new Image(AssetManager.getInstance().get(canvas.icon, Texture.class)).getDrawable();

                ImageButton canvasButton = new ImageButton(canvasButtonStyle);
                // The Canvas is attached to the button as its user object, so the listener reads
                // its choice back from the actor and the same code serves every thumbnail.
                canvasButton.setUserObject(canvas);
                canvasButton.addListener(new ChangeListener()
                {
                    @Override
                    public void changed(ChangeEvent event, Actor actor)
                    {
                        loadCanvas((Canvas)actor.getUserObject());
                    }
                });
                // Negative left and right padding pulls neighbouring thumbnails W_UNIT_1 closer on
                // each side.
                backgroundPopup.add(canvasButton).size(SizeManager.W_UNIT_100 / 10, SizeManager.W_UNIT_100 / 10).pad(0, -SizeManager.W_UNIT_1, 0, -SizeManager.W_UNIT_1);

                onLine++;
                if (onLine == 4)
                {
                    onLine = 0;
                    backgroundPopup.row();
                }
            }

            addActor(backgroundPopup);
            // Applies the first background at start-up. Because this goes through loadCanvas, it
            // also logs a background selection event.
            loadCanvas(canvases[0]);
        }

        //contour popup
        {
            contourPopup = new Table();
            contourPopup.setVisible(false);
            contourPopup.setBackground(new Image(AssetManager.getInstance().get("icons/frame.png", Texture.class)).getDrawable());
            contourPopup.setPosition(SizeManager.H_UNIT_100 * 2 / 11, SizeManager.H_UNIT_100 / 6);
            contourPopup.setSize(SizeManager.W_UNIT_100 / 3, SizeManager.H_UNIT_1 * 39);

            Label.LabelStyle contourLabelStyle = new Label.LabelStyle(AssetManager.getInstance().get("prehist28.ttf", BitmapFont.class), Color.WHITE);
            contourPopup.add(new Label(LocaleManager.getInstance().t("outline"), contourLabelStyle)).colspan(4).padBottom(SizeManager.H_UNIT_10 / 4);
            contourPopup.row();

            // The outline buttons live in this inner table, so fillOutlines() can clear and refill
            // it without touching the title or the scroll pane.
            contoursTable = new Table();

            ScrollPane contourScroll = new ScrollPane(contoursTable);
            // Horizontal scrolling is off and vertical scrolling is on, so a long outline list
            // scrolls down inside its fixed cell of 28 H units.
            contourScroll.setScrollingDisabled(true, false);

            // Must come after contoursTable is created, because fillOutlines() clears and fills
            // that table.
            fillOutlines();

            contourPopup.add(contourScroll).height(SizeManager.H_UNIT_1 * 28);

            addActor(contourPopup);
        }

        //menu popup
        {

            menuPopup = new Table();
            menuPopup.setVisible(false);
            menuPopup.setBackground(new Image(AssetManager.getInstance().get("icons/frame.png", Texture.class)).getDrawable());
            menuPopup.setPosition(
                    SizeManager.W_UNIT_10,
                    SizeManager.H_UNIT_100 / 6 + 0.9f * SizeManager.H_UNIT_10);
            menuPopup.setSize(SizeManager.W_UNIT_100 / 2.5f, SizeManager.H_UNIT_100 - SizeManager.H_UNIT_100 / 6 - SizeManager.H_UNIT_10);

            Label.LabelStyle menuLabelStyle = new Label.LabelStyle(AssetManager.getInstance().get("prehist24.ttf", BitmapFont.class), Color.WHITE);
            menuPopup.add(new Label(LocaleManager.getInstance().t("menu"), menuLabelStyle)).padBottom(SizeManager.H_UNIT_10 / 4);
            menuPopup.row();

            // A plain ClickListener on a touchable table handles each touch-down. The Stage
            // therefore reports taps on empty parts of the menu as handled.
            menuPopup.setTouchable(Touchable.enabled);
            menuPopup.addListener(new ClickListener());

            TextButton.TextButtonStyle mainMenuButtonStyle = new TextButton.TextButtonStyle();
            mainMenuButtonStyle.up = new Image(AssetManager.getInstance().get("icons/green_long_button.png", Texture.class)).getDrawable();
            mainMenuButtonStyle.down = new Image(AssetManager.getInstance().get("icons/green_long_button_push.png", Texture.class)).getDrawable();
            mainMenuButtonStyle.font = AssetManager.getInstance().get("prehist24.ttf", BitmapFont.class);
            // Text sits 1.5 H units higher at rest and when checked, and one unit higher while
            // pressed.
            mainMenuButtonStyle.unpressedOffsetY = 3 * SizeManager.H_UNIT_1 / 2;
            mainMenuButtonStyle.checkedOffsetY = 3 * SizeManager.H_UNIT_1 / 2;
            mainMenuButtonStyle.pressedOffsetY = SizeManager.H_UNIT_1;


            // The share style copies the green text style and swaps in blue artwork plus an icon.
            // The rate style then copies the share style and swaps in gold artwork, so both keep
            // its font and offsets.
            ImageTextButton.ImageTextButtonStyle shareButtonStyle = new ImageTextButton.ImageTextButtonStyle(mainMenuButtonStyle);
            shareButtonStyle.up = new Image(AssetManager.getInstance().get("icons/blue_long_button.png", Texture.class)).getDrawable();
            shareButtonStyle.down = new Image(AssetManager.getInstance().get("icons/blue_long_button_push.png", Texture.class)).getDrawable();
            shareButtonStyle.imageUp = new Image(AssetManager.getInstance().get("icons/share_icon.png", Texture.class)).getDrawable();
            shareButtonStyle.checkedOffsetY = shareButtonStyle.unpressedOffsetY = SizeManager.H_UNIT_1;
            shareButtonStyle.pressedOffsetY = SizeManager.H_UNIT_1 / 2;

            ImageTextButton.ImageTextButtonStyle rateButtonStyle = new ImageTextButton.ImageTextButtonStyle(shareButtonStyle);
            rateButtonStyle.up = new Image(AssetManager.getInstance().get("icons/gold_long_button.png", Texture.class)).getDrawable();
            rateButtonStyle.down = new Image(AssetManager.getInstance().get("icons/gold_long_button_push.png", Texture.class)).getDrawable();
            rateButtonStyle.imageUp = new Image(AssetManager.getInstance().get("icons/rate_icon.png", Texture.class)).getDrawable();
            rateButtonStyle.unpressedOffsetY = rateButtonStyle.checkedOffsetY = SizeManager.H_UNIT_1;
            rateButtonStyle.pressedOffsetY = SizeManager.H_UNIT_1 / 2;

            ImageTextButton shareButton = new ImageTextButton(LocaleManager.getInstance().t("share"), shareButtonStyle);
            // The image is right-aligned in its cell and the label left-aligned, so the icon and
            // the text meet near the middle of the button.
            shareButton.getImage().setAlign(Align.right);
            shareButton.getLabel().setAlignment(Align.left);
            shareButton.getImageCell().width(2 * SizeManager.W_UNIT_10).height(SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1);
            shareButton.getLabelCell().width(2.5f * SizeManager.W_UNIT_10).height(SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1);
            shareButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    // Logged as a SHARE event with content type "share". The rate button below
                    // logs the same event type with content type "rate".
                    controller.share();

                    AnalyticsLogger.getInstance().log(Analytics.Event.SHARE, new HashMap<Analytics.Param, Object>() {{
                        put(Analytics.Param.CONTENT_TYPE, "share");
                    }});
                }
            });

            ImageTextButton rateButton = new ImageTextButton(LocaleManager.getInstance().t("rate"), rateButtonStyle);
            rateButton.getImage().setAlign(Align.right);
            rateButton.getLabel().setAlignment(Align.left);
            rateButton.getImageCell().width(2 * SizeManager.W_UNIT_10).height(SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1);
            rateButton.getLabelCell().width(2.5f * SizeManager.W_UNIT_10).height(SizeManager.H_UNIT_10 + SizeManager.H_UNIT_1);
            rateButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    controller.rate();

                    AnalyticsLogger.getInstance().log(Analytics.Event.SHARE, new HashMap<Analytics.Param, Object>() {{
                        put(Analytics.Param.CONTENT_TYPE, "rate");
                    }});
                }
            });

            // The 5 above and below each button is a raw value, not a SizeManager unit.
            menuPopup.add(shareButton).width(SizeManager.W_UNIT_100 / 2.8f).height(SizeManager.H_UNIT_10).pad(5, 0, 5, 0);
            menuPopup.row();
            menuPopup.add(rateButton).width(SizeManager.W_UNIT_100 / 2.8f).height(SizeManager.H_UNIT_10).pad(5, 0, 5, 0);

            addActor(menuPopup);
        }

        // One nine-patch drawable is shared as the background of both subscription popups.
        NinePatchDrawable frameBack = new NinePatchDrawable(new NinePatch(AssetManager.getInstance().get("icons/frame.png", Texture.class), 52, 52, 40, 64));
        Label.LabelStyle subscriptionLabelStyle = new Label.LabelStyle(AssetManager.getInstance().get("prehist24.ttf", BitmapFont.class), Color.WHITE);
        //subscription popup
        {
            subscriptionPopup = new Table();
            subscriptionPopup.setVisible(false);
            subscriptionPopup.setBackground(frameBack);
            subscriptionPopup.setPosition(SizeManager.W_UNIT_100 / 2 - SizeManager.W_UNIT_1 * 25, SizeManager.H_UNIT_100 / 2 - SizeManager.H_UNIT_10 * 2.3f);
            subscriptionPopup.setSize(SizeManager.W_UNIT_10 * 5, SizeManager.H_UNIT_10 * 5);

            Label subscriptionLabel = new Label(LocaleManager.getInstance().t("subscription"), subscriptionLabelStyle);
            subscriptionLabel.setWrap(true);
            subscriptionLabel.setAlignment(Align.center);
            // markupEnabled belongs to the font's data, so it applies to every label drawn with
            // this font, not only to this one. It lets the translated text carry colour tags.
            subscriptionLabel.getStyle().font.getData().markupEnabled = true;
            subscriptionLabel.pack();
            subscriptionPopup.add(subscriptionLabel).width(SizeManager.W_UNIT_10 * 4.5f).padBottom(SizeManager.H_UNIT_10 / 7);
            subscriptionPopup.row();

            // Both buttons start with empty text. fillPrices() fills their labels now and again
            // from draw() whenever prices change.
            weekButton = getTextButton("", "green");
            weekButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    SubscriptionManager.getInstance().buyWeek();
                }
            });

            monthButton = getTextButton("", "green");
            monthButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    SubscriptionManager.getInstance().buyMonth();
                }
            });

            // Called only after both buttons exist, because it writes their labels.
            fillPrices();

            subscriptionPopup.add(weekButton).width(SizeManager.W_UNIT_10 * 4).height(SizeManager.H_UNIT_1 * 15);
            subscriptionPopup.row();

            // The offer badge sits over the month button with touch disabled, so taps on the badge
            // reach the button underneath.
            Stack offerStack = new Stack();
            Image offerImage = new Image(AssetManager.getInstance().get("icons/offer.png", Texture.class));
            offerStack.addActor(monthButton);
            offerImage.setTouchable(Touchable.disabled);
            offerStack.addActor(offerImage);
            subscriptionPopup.add(offerStack).width(SizeManager.W_UNIT_10 * 4).height(SizeManager.H_UNIT_1 * 15).padBottom(SizeManager.H_UNIT_10 / 7);
            subscriptionPopup.row();

            monthButton.setProgrammaticChangeEvents(false);
            monthButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                }
            });

            TextButton closeButton = getTextButton(LocaleManager.getInstance().t("subscription_cancel"), "gold");
            // A TextButton toggles its checked state on each tap, and this listener clears it
            // again. With programmatic events off, that setChecked(false) does not re-enter the
            // listener.
            closeButton.setProgrammaticChangeEvents(false);
            closeButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    ((Button)actor).setChecked(false);
                    subscriptionPopup.setVisible(false);
                }
            });
            subscriptionPopup.add(closeButton).width(SizeManager.W_UNIT_10 * 4).height(SizeManager.H_UNIT_1 * 9).padBottom(SizeManager.H_UNIT_10 / 9);

            addActor(subscriptionPopup);
        }

        //information popup
        {
            subscriptionSuccessPopup = new Table();
            subscriptionSuccessPopup.setVisible(false);
            subscriptionSuccessPopup.setBackground(frameBack);
            // Placed with the same left edge as the subscription popup but lower on the screen and
            // wider.
            subscriptionSuccessPopup.setPosition(SizeManager.W_UNIT_100 / 2 - SizeManager.W_UNIT_1 * 25, SizeManager.H_UNIT_10 * 2);
            subscriptionSuccessPopup.setSize(SizeManager.W_UNIT_10 * 6, SizeManager.H_UNIT_10 * 3);

            Label subscriptionSuccessLabel = new Label(LocaleManager.getInstance().t("subscription_success"), subscriptionLabelStyle);
            subscriptionSuccessLabel.setWrap(true);
            subscriptionSuccessLabel.setAlignment(Align.center);
            subscriptionSuccessPopup.add(subscriptionSuccessLabel);

            TextButton closeSuccessButton = getTextButton(LocaleManager.getInstance().t("subscription_success_close"), "gold");
            closeSuccessButton.setProgrammaticChangeEvents(false);
            closeSuccessButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    ((Button)actor).setChecked(false);
                    subscriptionSuccessPopup.setVisible(false);

                    // Re-checking the outline toggle fires its listener. That opens the outline
                    // popup and unchecks the background and size toggles.
                    contourButton.setChecked(true);
                }
            });
            subscriptionSuccessPopup.row();
            subscriptionSuccessPopup.add(closeSuccessButton).width(SizeManager.W_UNIT_10 * 4).height(SizeManager.H_UNIT_1 * 9).padTop(SizeManager.H_UNIT_10 / 2);

            addActor(subscriptionSuccessPopup);
        }
        // Runs last because it needs the brush and colour buttons, sizeSlider and eraserButton,
        // all built above.
        init();
    }

    /**
     * Builds a long text button. Its up and down artwork come from icons/<color>_long_button.png
     * and its _push variant, and it uses the same font and text offsets as the menu style.
     */
    private TextButton getTextButton(String text, String color)
    {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new Image(AssetManager.getInstance().get("icons/" + color + "_long_button.png", Texture.class)).getDrawable();
        style.down = new Image(AssetManager.getInstance().get("icons/" + color + "_long_button_push.png", Texture.class)).getDrawable();
        style.font = AssetManager.getInstance().get("prehist24.ttf", BitmapFont.class);
        style.unpressedOffsetY = 3 * SizeManager.H_UNIT_1 / 2;
        style.checkedOffsetY = 3 * SizeManager.H_UNIT_1 / 2;
        style.pressedOffsetY = SizeManager.H_UNIT_1;

        return new TextButton(text, style);
    }

    /**
     * Writes the week and month prices from SubscriptionManager into the two subscription buttons.
     * Each key is optional, and a missing key leaves that button's text unchanged.
     */
    private void fillPrices()
    {
        HashMap<String, IABInterface.Price> prices = SubscriptionManager.getInstance().getPrices();

        NumberFormat formatter;
        // Stays 0 when there is no week price, and the month button's middle line then shows 0.
        float weekPriceNum = 0;

        if (prices.containsKey("week"))
        {
            String weekPrice = LocaleManager.getInstance().t("subscription_week") + "\n";

            // Currency.getInstance takes an ISO 4217 code and throws IllegalArgumentException for
            // a code it does not know.
            formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(Currency.getInstance(prices.get("week").currency));
            // There are three cases. RUB drops the currency symbol and the decimals and appends a
            // fixed ruble suffix. USD keeps the formatter's own currency display. Any other code
            // drops the symbol and appends the code itself, so 4.99 in EUR reads roughly as
            // 4.99EUR.
            if (prices.get("week").currency.equals("RUB"))
            {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setCurrencySymbol("");
                ((DecimalFormat) formatter).setDecimalFormatSymbols(dfs);
                formatter.setMaximumFractionDigits(0);
                weekPrice += formatter.format(prices.get("week").amount) + "руб";
            } else if (prices.get("week").currency.equals("USD"))
            {
                weekPrice += formatter.format(prices.get("week").amount);
            } else
            {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setCurrencySymbol("");
                ((DecimalFormat) formatter).setDecimalFormatSymbols(dfs);
                weekPrice += formatter.format(prices.get("week").amount) + prices.get("week").currency;
            }

            // Kept as a number so the month button can show four weeks' worth as a comparison.
            weekPriceNum = prices.get("week").amount;
            weekButton.getLabel().setText(weekPrice);
        }

        if (prices.containsKey("month"))
        {
            // formatter2 formats the comparison figure with no currency symbol, and with no
            // decimals when the currency is RUB.
            NumberFormat formatter2 = NumberFormat.getCurrencyInstance();
            formatter2.setCurrency(Currency.getInstance(prices.get("month").currency));
            DecimalFormatSymbols dfs2 = new DecimalFormatSymbols();
            dfs2.setCurrencySymbol("");
            ((DecimalFormat) formatter2).setDecimalFormatSymbols(dfs2);
            if (prices.get("month").currency.equals("RUB"))
            {
                formatter2.setMaximumFractionDigits(0);
            }

            // Turns on markup so that the [YELLOW] tag at the start of monthPrice colours the
            // actual month price.
            monthButton.getLabel().getStyle().font.getData().markupEnabled = true;
            String monthPrice = "[YELLOW]";

            formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(Currency.getInstance(prices.get("month").currency));
            if (prices.get("month").currency.equals("RUB"))
            {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setCurrencySymbol("");
                ((DecimalFormat) formatter).setDecimalFormatSymbols(dfs);
                formatter.setMaximumFractionDigits(0);
                monthPrice += formatter.format(prices.get("month").amount) + "руб";
            } else if (prices.get("month").currency.equals("USD"))
            {
                monthPrice += formatter.format(prices.get("month").amount);
            } else
            {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setCurrencySymbol("");
                ((DecimalFormat) formatter).setDecimalFormatSymbols(dfs);
                monthPrice += formatter.format(prices.get("month").amount) + prices.get("month").currency;
            }

            // The label has three lines: the translated heading, four times the week price, and
            // the month price in yellow. For example, a week at 2.99 and a month at 7.99 give
            // 11.96 on the middle line and the formatted 7.99 on the last.
            monthButton.getLabel().setText(LocaleManager.getInstance().t("subscription_month") + "\n"
                    + formatter2.format(4*weekPriceNum) + "\n" + monthPrice);
        }
    }

    /**
     * Rebuilds the outline grid from OutlineManager. outlineButtons holds the buttons of this grid
     * alone, so draw() tracks each one for icon updates.
     */
    private void fillOutlines()
    {
        // Iteration follows HashMap order, which is neither insertion order nor name order, so
        // button positions can change between rebuilds.
        HashMap<String, Outline> outlines = OutlineManager.getInstance().getOutlines();

        // Both are cleared together so that outlineButtons holds exactly the buttons now in the
        // grid.
        contoursTable.clear();
        outlineButtons.clear();

        int onLine = 0;
        for (Map.Entry<String, Outline> outline : outlines.entrySet())
        {
            ImageButton.ImageButtonStyle contourButtonStyle = new ImageButton.ImageButtonStyle();
            // Starts with whatever icon the outline reports at this moment. draw() replaces it
            // once isIconReady() returns true.
            contourButtonStyle.imageUp = new Image(outline.getValue().getIcon()).getDrawable();

            // Each grid cell is a Stack. Child 0 is the button, and for new outlines child 1 is
            // the badge image.
            Stack stack = new Stack();

            ImageButton contourButton = new ImageButton(contourButtonStyle);
            contourButton.setUserObject(outline.getValue());
            contourButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    // Inside this listener a local variable named contourButton shadows the field,
                    // so the outline toggle is reached through CanvasUI.this.
                    Outline outline = (Outline) actor.getUserObject();
                    // A locked outline closes the outline panel by unchecking its toggle and opens
                    // the subscription offer instead of loading.
                    if (outline.isLocked)
                    {
                        CanvasUI.this.contourButton.setChecked(false);
                        subscriptionPopup.setVisible(true);
                    } else
                    {
                        loadOutline(outline);

                        if (outline.isNew)
                        {
                            outline.isNew = false;
                            OutlineManager.getInstance().updateOutline(outline);
                            // Removes child 1 of the Stack, which is the new badge. That badge was
                            // added only when isNew was true at build time.
                            actor.getParent().getChildren().removeIndex(1);
                        }
                    }
                }
            });
            outlineButtons.add(contourButton);
            stack.add(contourButton);

            if (outline.getValue().isNew)
            {
                Image newImg = new Image(AssetManager.getInstance().get("icons/new.png", Texture.class));
                // The badge ignores touches, so taps fall through to the button beneath it.
                newImg.setTouchable(Touchable.disabled);
                stack.add(newImg);
            }

            contoursTable.add(stack).size(SizeManager.W_UNIT_10, SizeManager.W_UNIT_10).pad(0, 0, 0, 0);

            onLine++;
            // Three outlines per row.
            if (onLine == 3)
            {
                onLine = 0;
                contoursTable.row();
            }
        }
    }

    /**
     * Builds the left column: the menu button, the brush row, then the size, background and
     * outline toggles, each on its own row.
     */
    private void leftButtons(Table uiTable)
    {
        //left table
        Table leftTable = new Table();
        // Gives the left cell a fixed size, and top-left alignment keeps the column against the
        // top edge.
        uiTable.add(leftTable).top().left()
                .size(SizeManager.H_UNIT_100 * 9 / 11, SizeManager.H_UNIT_100 - SizeManager.H_UNIT_10);

        //brush table
        Table brushTable = new Table();

        //menu button
        {
            ImageButton.ImageButtonStyle menuButtonStyle = getButtonStyle("blue", false);
            menuButtonStyle.imageUp = new Image(AssetManager.getInstance().get("icons/menu_icon.png", Texture.class)).getDrawable();

            menuButton = new ImageButton(menuButtonStyle);
            menuButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Visibility follows the checked state, so a second tap hides the menu again.
                    menuPopup.setVisible(((ImageButton)actor).isChecked());
                }
            });
            leftTable.add(menuButton).left().size(SizeManager.H_UNIT_100 / 6, SizeManager.H_UNIT_100 / 6);
            leftTable.row();
        }

        //brush buttons
        leftTable.add(brushTable);
        for (AbstractBrush brush : brushes)
        {
            ImageButton.ImageButtonStyle brushButtonStyle = getButtonStyle("green", true);
            brushButtonStyle.imageUp = brush.getIcon();
            ImageButton button = new ImageButton(brushButtonStyle);
            // All brush buttons sit in one row of brushTable. onBrushSelected() swaps their cells
            // and hides every button but one.
            brushTable.add(button).size(SizeManager.H_UNIT_100 / 6, SizeManager.H_UNIT_100 / 6);
            brushButtons.add(button);
            button.setUserObject(brush);
            // With programmatic change events off, the setChecked calls inside onBrushSelected do
            // not trigger this listener again.
            button.setProgrammaticChangeEvents(false);
            button.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    onBrushSelected((ImageButton)actor, true);
                }
            });
        }
        leftTable.row();

        //size button
        {
            ImageButton.ImageButtonStyle sizeButtonStyle = getButtonStyle("green", true);
            sizeButtonStyle.imageUp = new Image(AssetManager.getInstance().get("icons/size_icon.png", Texture.class)).getDrawable();

            sizeButton = new ImageButton(sizeButtonStyle);
            leftTable.add(sizeButton).left().size(SizeManager.H_UNIT_100 / 6, SizeManager.H_UNIT_100 / 6);
            leftTable.row();

            Slider.SliderStyle sizeSliderStyle = new Slider.SliderStyle();

            NinePatch sliderBack = new NinePatch(AssetManager.getInstance().get("icons/progress_back.png", Texture.class), 8, 8, 0, 0);
            NinePatch sliderSizeFront = new NinePatch(AssetManager.getInstance().get("icons/progress_size.png", Texture.class), 8, 8, 0, 0);

            sizeSliderStyle.background = new Image(AssetManager.getInstance().get("transparent32.png", Texture.class)).getDrawable();
            sizeSliderStyle.knobAfter = new NinePatchDrawable(sliderBack);
            sizeSliderStyle.knobBefore = new NinePatchDrawable(sliderSizeFront);
            // This knob size is only the starting value, because onSizeChanged() resizes the knob
            // to match the brush size.
            sizeSliderStyle.knob = new Image(AssetManager.getInstance().get("icons/progress.png", Texture.class)).getDrawable();
            sizeSliderStyle.knob.setMinWidth(SizeManager.W_UNIT_1 * 3);
            sizeSliderStyle.knob.setMinHeight(SizeManager.W_UNIT_1 * 3);
            sizeSliderStyle.background.setMinHeight(SizeManager.W_UNIT_1);
            sizeSliderStyle.knobAfter.setMinHeight(SizeManager.W_UNIT_1 * 2);
            sizeSliderStyle.knobBefore.setMinHeight(SizeManager.W_UNIT_1 * 2);

            // The range runs from getMultipliedSize(24) to getMultipliedSize(100) in steps of 1.
            // The value is used directly as the brush size.
            sizeSlider = new Slider(
                    SizeManager.getMultipliedSize(24), SizeManager.getMultipliedSize(100), 1.0f, false, sizeSliderStyle);
            sizeSlider.setValue(SizeManager.getMultipliedSize(48));
            // Hidden until sizeButton is checked. The slider and sizeLabel are placed at fixed
            // positions in this group, not in table cells.
            sizeSlider.setVisible(false);
            sizeSlider.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    onSizeChanged((Slider)actor);
                }
            });
            sizeSlider.setSize(SizeManager.W_UNIT_10 * 5, SizeManager.W_UNIT_1 * 5);
            sizeSlider.setPosition(SizeManager.H_UNIT_100 * 2 / 11, SizeManager.H_UNIT_100 / 2 + SizeManager.H_UNIT_100 / 20);
            addActor(sizeSlider);

            Label.LabelStyle sizeLabelStyle = new Label.LabelStyle(AssetManager.getInstance().get("prehist14.ttf", BitmapFont.class), Color.BLACK);
            sizeLabel = new Label(LocaleManager.getInstance().t("size"), sizeLabelStyle);
            sizeLabel.setVisible(false);
            sizeLabel.setPosition(SizeManager.H_UNIT_100 * 2 / 11 + SizeManager.W_UNIT_1 * 20, SizeManager.H_UNIT_100 / 2 + SizeManager.H_UNIT_100 / 20 + SizeManager.W_UNIT_1 * 6);
            addActor(sizeLabel);
        }

        //background button
        {
            ImageButton.ImageButtonStyle backgroundButtonStyle = getButtonStyle("green", true);
            backgroundButtonStyle.imageUp = new Image(AssetManager.getInstance().get("icons/background_icon.png", Texture.class)).getDrawable();

            canvasButton = new ImageButton(backgroundButtonStyle);
            canvasButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    boolean checked = ((ImageButton)actor).isChecked();
                    backgroundPopup.setVisible(checked);
                    if (checked)
                    {
                        // These setChecked calls fire the other toggles' listeners, which hide
                        // their panels.
                        sizeButton.setChecked(false);
                        contourButton.setChecked(false);
                    }
                }
            });
        }

        //contour
        {
            ImageButton.ImageButtonStyle contourButtonStyle = getButtonStyle("green", true);
            contourButtonStyle.imageUp = new Image(AssetManager.getInstance().get("icons/outline_icon.png", Texture.class)).getDrawable();

            contourButton = new ImageButton(contourButtonStyle);
            contourButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    boolean checked = ((ImageButton) actor).isChecked();
                    contourPopup.setVisible(checked);
                    if (checked) {
                        canvasButton.setChecked(false);
                        sizeButton.setChecked(false);
                    }
                }
            });
        }

        sizeButton.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor)
            {
                boolean checked = ((ImageButton)actor).isChecked();
                // Checking shows the slider and its label together, and unchecking hides both.
                sizeSlider.setVisible(checked);
                sizeLabel.setVisible(checked);
                if (checked)
                {
                    canvasButton.setChecked(false);
                    contourButton.setChecked(false);
                }
            }
        });

        // The background and outline toggles go at the bottom of the column, below the size
        // button.
        leftTable.add(canvasButton).left().bottom().size(SizeManager.H_UNIT_100 / 6, SizeManager.H_UNIT_100 / 6);
        leftTable.row();
        leftTable.add(contourButton).left().bottom().size(SizeManager.H_UNIT_100 / 6, SizeManager.H_UNIT_100 / 6);
    }

    /**
     * Fills the bottom strip with one swatch per colour, followed by the eraser.
     */
    private void bottomButtons(Table uiTable)
    {
        //bottom table
        Table bottomTable = new Table();
        uiTable.add(bottomTable).size(SizeManager.W_UNIT_100, SizeManager.H_UNIT_10);

        //colors
        for (DrawingColor color : colors)
        {
            // No imageUp is set here. onBrushSelected() fills each swatch with the current brush's
            // icon for that colour, so swatches stay blank until init() runs.
            ImageButton.ImageButtonStyle colorButtonStyle = new ImageButton.ImageButtonStyle();
            // Checked and pressed swatches shift up by four H units, so the current colour stands
            // out from the row.
            colorButtonStyle.checkedOffsetY = colorButtonStyle.pressedOffsetY = SizeManager.H_UNIT_1 * 4;

            ImageButton colorButton = new ImageButton(colorButtonStyle);
            bottomTable.add(colorButton).bottom().size(SizeManager.H_UNIT_1 * 5, SizeManager.H_UNIT_10).pad(SizeManager.H_UNIT_10, SizeManager.W_UNIT_1 / 5, 0, SizeManager.W_UNIT_1 / 5);
            colorButton.setUserObject(color);
            colorButtons.add(colorButton);
            // With programmatic events off, unchecking swatches from code (as the eraser does)
            // never calls onColorSelected.
            colorButton.setProgrammaticChangeEvents(false);
            colorButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    onColorSelected((ImageButton)actor, true);
                }
            });
        }

        //eraser button
        {
            ImageButton.ImageButtonStyle eraserBrushStyle = new ImageButton.ImageButtonStyle();
            eraserBrushStyle.imageUp = eraserBrush.getIcon();
            eraserBrushStyle.checkedOffsetY = eraserBrushStyle.pressedOffsetY = SizeManager.H_UNIT_1 * 4;

            eraserButton = new ImageButton(eraserBrushStyle);
            bottomTable.add(eraserButton).bottom().size(SizeManager.H_UNIT_1 * 5, SizeManager.H_UNIT_10).pad(SizeManager.H_UNIT_10, SizeManager.W_UNIT_1 / 5, 0, SizeManager.W_UNIT_1 / 5);
            eraserButton.setUserObject(eraserBrush);
            eraserButton.setProgrammaticChangeEvents(false);
            eraserButton.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    // Goes through the brush path, which unchecks every brush button, and then
                    // unchecks all swatches. lastBrush is left as it was, so picking a colour
                    // later restores that brush.
                    onBrushSelected((ImageButton)actor, true);

                    for (ImageButton button : colorButtons)
                    {
                        button.setChecked(false);
                    }
                }
            });
        }
    }

    /**
     * Collapses the brush row to the single lastBrush button. If lastBrush is null, every brush is
     * hidden.
     */
    public void hideBrushes()
    {
        for (ImageButton button : brushButtons)
        {
            if (lastBrush != button)
            {
                button.setVisible(false);
            }
        }
    }

    /**
     * Unchecking each toggle runs its listener, which hides the menu, background, size and outline
     * panels. The subscription popup has no toggle, so it is hidden directly. Returns false in
     * every case.
     */
    public boolean hidePopups()
    {
        hideBrushes();
        menuButton.setChecked(false);
        canvasButton.setChecked(false);
        sizeButton.setChecked(false);
        contourButton.setChecked(false);
        subscriptionPopup.setVisible(false);
        return false;
    }

    /**
     * Applies the canvas at once if its texture is loaded. Otherwise it queues the load and
     * records the canvas so draw() can apply it when the AssetManager finishes. A later pick
     * replaces the pending one, and a pending outline as well.
     */
    private void loadCanvas(final Canvas canvas)
    {
        loadingOutline = null;
        if (AssetManager.getInstance().isLoaded(canvas.texture, Texture.class))
        {
            setCanvas(canvas);
        } else
        {
            loadingCanvas = canvas;
            AssetManager.getInstance().load(canvas.texture, Texture.class, AssetManager.getInstance().params);
        }

        // Logs the selection whether the canvas was applied at once or queued.
        AnalyticsLogger.getInstance().log(Analytics.Event.SELECT_CONTENT, new HashMap<Analytics.Param, Object>() {{
            put(Analytics.Param.CONTENT_TYPE, "background");
            put(Analytics.Param.ITEM_NAME, canvas.texture);
        }});
    }

    /**
     * Ignores locked outlines; the grid listener sends those to the subscription popup instead. An
     * unlocked outline is applied at once when it is ready, and otherwise it starts its own load
     * and stays pending for draw().
     */
    private void loadOutline(Outline outline)
    {
        if (!outline.isLocked)
        {
            // Drops any pending background so that it cannot overwrite this outline when its
            // texture finishes loading.
            loadingCanvas = null;

            if (outline.isReady())
            {
                setOutline(outline);
            } else
            {
                loadingOutline = outline;
                outline.load();
            }
        }
    }

    /**
     * Clears the strokes and removes any outline, then sets the background texture and tint.
     * Clearing loadingCanvas stops draw() from applying the same canvas again.
     */
    private void setCanvas(Canvas canvas)
    {
        loadingCanvas = null;
        controller.clearCanvas();
        controller.setCurrentContour(null, null);
        controller.setCurrentCanvas(AssetManager.getInstance().get(canvas.texture, Texture.class), canvas.color);
    }

    /**
     * An outline always goes over the first background in white, whatever background was chosen
     * before, and the user's strokes are cleared.
     */
    private void setOutline(Outline outline)
    {
        loadingOutline = null;
        controller.clearCanvas();
        controller.setCurrentCanvas(AssetManager.getInstance().get("backgrounds/background_01.png", Texture.class), Color.WHITE);
        controller.setCurrentContour(outline.getOutline(), outline.getMask());
    }

    /**
     * Square button style built from icons/<style>_button.png and _button_push.png, plus
     * _button_push_select.png as the checked image when checkAllowed is true. Without a checked
     * image, a checked button looks the same as an unchecked one, as the menu button does.
     */
    private ImageButton.ImageButtonStyle getButtonStyle(String style, boolean checkAllowed)
    {
        ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle();
        if (checkAllowed)
            buttonStyle.checked = new Image(AssetManager.getInstance().get("icons/" + style + "_button_push_select.png", Texture.class)).getDrawable();
        buttonStyle.up = new Image(AssetManager.getInstance().get("icons/" + style + "_button.png", Texture.class)).getDrawable();
        buttonStyle.down = new Image(AssetManager.getInstance().get("icons/" + style + "_button_push.png", Texture.class)).getDrawable();
        // These offsets are raw values, not SizeManager units. The image sits 2 down at rest and 4
        // down when pressed or checked.
        buttonStyle.unpressedOffsetY = -2;
        buttonStyle.pressedOffsetY = -4;
        buttonStyle.checkedOffsetY = -4;

        return buttonStyle;
    }

    /**
     * The order of these two calls matters. onColorSelected() calls onBrushSelected(lastBrush),
     * which needs lastBrush already set by the first call. Passing false keeps these start-up
     * selections out of analytics.
     */
    private void init()
    {
        onBrushSelected(brushButtons.get(0), false);
        onColorSelected(colorButtons.get(0), false);
    }

    /**
     * Applies to whichever brush the controller currently holds, including the eraser, so the
     * chosen size carries over when the brush changes.
     */
    private void onSizeChanged(final Slider slider)
    {
        // Rounds the slider value (for example 48.4 becomes 48) and uses it both as the brush size
        // and as the knob's width and height, so the knob previews the size.
        controller.getCurrentBrush().setSize(Math.round(slider.getValue()));
        slider.getStyle().knob.setMinWidth(Math.round(slider.getValue()));
        slider.getStyle().knob.setMinHeight(Math.round(slider.getValue()));

        // Logs on every call, including calls from onBrushSelected() during init(), because this
        // method takes no log flag.
        AnalyticsLogger.getInstance().log(Analytics.Event.SELECT_CONTENT, new HashMap<Analytics.Param, Object>() {{
            put(Analytics.Param.CONTENT_TYPE, "size");
            put(Analytics.Param.ITEM_NAME, slider.getValue());
        }});
    }

    /**
     * Handles both regular brushes and the eraser. For a regular brush it manages the collapsible
     * row: tapping the visible brush expands all choices, and tapping another brush swaps it into
     * the visible slot and collapses the row. It then sets the controller's brush and reapplies
     * the slider size.
     */
    private void onBrushSelected(ImageButton brushButton, boolean log)
    {
        for (ImageButton button : brushButtons)
            button.setChecked(false);
        brushButton.setChecked(true);

        if (!(brushButton.getUserObject() instanceof EraserBrush))
        {
            // move the selected brush into the first cell
            if (lastBrush != null && lastBrush != brushButton)
            {
                // The new brush takes the cell where lastBrush sat, and lastBrush moves to the
                // tapped button's cell. For example, with pencil visible in cell 0 and marker
                // tapped in cell 1, marker ends up in cell 0 and pencil in cell 1.
                Cell firstCell = ((Table) brushButton.getParent()).getCell(lastBrush);
                Cell currentCell = ((Table) brushButton.getParent()).getCell(brushButton);

                currentCell.setActor(lastBrush);
                firstCell.setActor(brushButton);
            }

            // Only a user tap (log is true) on the brush already selected expands the row. A
            // reselection from code with log false, as from onColorSelected(), collapses it
            // instead.
            if (lastBrush == brushButton && log)
            {
                for (ImageButton button : brushButtons)
                {
                    button.setVisible(true);
                }
            } else
            {
                lastBrush = brushButton;
                hideBrushes();
            }

            // Redraws every swatch with this brush's icon for its colour. Each swatch has its own
            // style object, so changing imageUp affects only that one button.
            for (ImageButton button : colorButtons)
            {
                button.getStyle().imageUp = ((AbstractBrush)brushButton.getUserObject()).getColorIcon((DrawingColor)button.getUserObject());
            }
        }

        final AbstractBrush brush = (AbstractBrush)brushButton.getUserObject();
        controller.setCurrentBrush(brush);
        // Reapplies the current slider value so the newly chosen brush gets the current size.
        onSizeChanged(sizeSlider);

        if (log)
        {
            AnalyticsLogger.getInstance().log(Analytics.Event.SELECT_CONTENT, new HashMap<Analytics.Param, Object>() {{
                put(Analytics.Param.CONTENT_TYPE, "brush");
                put(Analytics.Param.ITEM_NAME, brush.getId());
            }});
        }
    }

    /**
     * Sets the colour, then reselects lastBrush so that leaving the eraser returns to the last
     * regular brush. The eraser is not in brushButtons, so its check is cleared separately below.
     */
    private void onColorSelected(ImageButton colorButton, boolean log)
    {
        for (ImageButton button : colorButtons)
            button.setChecked(false);
        colorButton.setChecked(true);

        final DrawingColor currentColor = (DrawingColor) colorButton.getUserObject();

        controller.setCurrentColor(currentColor);
        onBrushSelected(lastBrush, false);
        eraserButton.setChecked(false);

        if (log)
        {
            AnalyticsLogger.getInstance().log(Analytics.Event.SELECT_CONTENT, new HashMap<Analytics.Param, Object>() {{
                put(Analytics.Param.CONTENT_TYPE, "color");
                put(Analytics.Param.ITEM_NAME, currentColor.getName());
            }});
        }
    }

    /**
     * Each draw call checks for pending canvas and outline loads, outline list changes, price
     * changes and subscription changes. It then swaps in outline icons as they become ready, and
     * only after that draws the children.
     */
    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        // A pending canvas is applied once AssetManager.update() returns true. Because of the
        // short-circuit, update() is only called here while a canvas is pending.
        if (loadingCanvas != null && AssetManager.getInstance().update())
        {
            setCanvas(loadingCanvas);
        }

        if (loadingOutline != null && loadingOutline.isReady())
        {
            setOutline(loadingOutline);
        }

        // A rebuilt grid has fresh buttons showing placeholder icons, so the icon pass below is
        // started again.
        if (OutlineManager.getInstance().isOutlinesUpdated()) {
            fillOutlines();
            outlinesLoaded = false;
        }

        if (SubscriptionManager.getInstance().isPricesUpdated())
        {
            fillPrices();
        }

        if (SubscriptionManager.getInstance().isSubscriptionUpdated())
        {
            // A subscription change replaces the offer with the success popup. Closing the success
            // popup then reopens the outline panel.
            subscriptionPopup.setVisible(false);
            subscriptionSuccessPopup.setVisible(true);
        }

        // allDisplayed reads each flag before this pass sets it, so an icon shown in this frame
        // only counts on the next one. With two outlines, one already shown and one becoming ready
        // now, outlinesLoaded turns true one frame later. An empty grid sets it at once.
        boolean allDisplayed = true;
        if (!outlinesLoaded)
        {
            for (ImageButton button : outlineButtons)
            {
                Outline outline = (Outline) button.getUserObject();
                allDisplayed &= outline.isDisplayed;

                // Skips outlines that are already shown and outlines still loading.
                if (outline.isDisplayed || outline.isLoading)
                    continue;

                if (outline.isIconReady())
                {
                    // Replacing imageUp on the button's own style swaps in the real icon without
                    // rebuilding the button.
                    button.getStyle().imageUp = new Image(outline.getIcon()).getDrawable();
                    outline.isDisplayed = true;
                    System.out.println("MINI_ARTIST_LOG   outline displayed");
                }
            }
        }

        if (allDisplayed)
            outlinesLoaded = true;

        super.draw(batch, parentAlpha);
    }

    /**
     * Holds one background choice: the thumbnail asset path, the full texture path and the tint
     * passed to the controller. The texture path also serves as the AssetManager key and the
     * analytics item name.
     */
    private class Canvas
    {
        public String icon;
        public String texture;
        public Color color;

        public Canvas(String icon, String texture, Color color)
        {
            this.icon = icon;
            this.texture = texture;
            this.color = color;
        }
    }
}
