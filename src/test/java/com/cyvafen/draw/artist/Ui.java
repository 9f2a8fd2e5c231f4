package com.cyvafen.draw.artist;

import android.os.Bundle;
import android.util.Pair;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.stage.ui.CanvasUI;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import stubs.Device;

import static org.junit.Assert.assertEquals;

/** Finds the running game's actors and taps them through the device. */
public final class Ui {

    private Ui() {
    }

    /** The stage that takes the input now: the canvas screen's comes first in its multiplexer. */
    public static Stage stage() {
        InputProcessor input = Gdx.input.getInputProcessor();
        return (Stage) (input instanceof InputMultiplexer ? ((InputMultiplexer) input).getProcessors().first() : input);
    }

    public static CanvasUI canvasUI() {
        // Relies on CanvasUI being the root's first child; an actor added ahead of it breaks this
        // cast.
        return (CanvasUI) stage().getRoot().getChild(0);
    }

    public static <T> T ui(String name) {
        return field(canvasUI(), CanvasUI.class, name);
    }

    /**
     * Only fields declared on type itself are found, not inherited ones; a wrong name fails the
     * test. The cast to T is unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The button on the current stage that reads text. */
    public static Button button(String text) {
        Label label = find(stage().getRoot(), text);
        if (label == null) {
            throw new AssertionError("no button reads " + text);
        }
        // The label must sit inside a Button; its parents are climbed to the nearest one.
        Actor button = label;
        while (!(button instanceof Button)) {
            button = button.getParent();
        }
        return (Button) button;
    }

    /**
     * Depth-first in child order, so of two buttons with the same text the earlier one wins.
     */
    private static Label find(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            Label found = actor instanceof Group ? find((Group) actor, text) : null;
            if (actor instanceof Label && text.equals(((Label) actor).getText().toString())) {
                found = (Label) actor;
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first button of the outline popup whose outline is one that which takes. */
    public static ImageButton outlineButton(Predicate<Outline> which) {
        for (ImageButton button : Ui.<List<ImageButton>>ui("outlineButtons")) {
            if (which.test((Outline) button.getUserObject())) {
                return button;
            }
        }
        throw new AssertionError("no such outline");
    }

    /** The last event that reached the analytics stand-in. */
    public static Pair<String, Bundle> lastEvent() {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(null).events;
        // Fails with an IndexOutOfBoundsException when no event has been logged yet.
        return events.get(events.size() - 1);
    }

    /** Asserts that the last event is a SELECT_CONTENT pick of itemName as contentType. */
    public static void assertPicked(String contentType, Object itemName) {
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, lastEvent().first);
        assertEquals(contentType, lastEvent().second.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
        assertEquals(itemName, lastEvent().second.get(FirebaseAnalytics.Param.ITEM_NAME));
    }

    /** Taps the upper half of actor: the colour swatches stand half below the screen's edge. */
    public static void tap(Device device, Actor actor) {
        // Local y runs up, so three quarters of the height lies in the upper half: a 40x40 swatch
        // is tapped at (20, 30).
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() * 3 / 4));
        // Stage y runs up and screen y down, so stage y 700 is screen y 20. This holds only while
        // the stage spans the screen pixel for pixel.
        device.tap(point.x, Device.HEIGHT - point.y);
    }
}
