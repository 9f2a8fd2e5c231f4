/*
 * Checks the subscribed content flow. With a week purchase on Device's billing, a start fetches
 * the enabled ColoringItem records, downloads each one's icon, mask and outline files, and pins a
 * copy in Parse's local datastore. Two helpers poll for completion: downloaded reads
 * OutlineManager's map for a present outline that has stopped loading, and pinned reads the loaded
 * flag on the datastore copy. Tests then edit the server records and restart to check retries,
 * refreshes, removals and the path without billing.
 */
package com.cyvafen.coloring.artist;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.cyvafen.draw.artist.DrawingProcessController;
import com.cyvafen.draw.artist.Ui;
import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.manager.AssetManager;
import com.cyvafen.draw.artist.manager.OutlineManager;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Outlines from the content server with a subscription, kept in Parse's local datastore. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own Device.
     */
    private final Device device = new Device();

    /** A start with a subscription, until the given items are downloaded and pinned. */
    private void subscribedStart(String... ids) {
        // The purchase must exist before start so that the start sees an active subscription.
        device.billing.addPurchase("artist.content.week");
        device.start();
        // Waits on both conditions, since the outline map and the datastore pin can finish at
        // different times.
        device.until(() -> downloaded(ids) && pinned(ids), "the downloads");
    }

    private static boolean pinned(String... ids) {
        for (String id : ids) {
            // A missing datastore record, or one whose loaded flag is false, counts as not pinned.
            if (local(id) == null || !local(id).getBoolean("loaded")) {
                return false;
            }
        }
        // With no ids given, the check passes at once.
        return true;
    }

    private static boolean downloaded(String... ids) {
        Map<String, Outline> outlines = OutlineManager.getInstance().getOutlines();
        for (String id : ids) {
            // A null entry means the item is unknown; isLoading means its files are still
            // downloading.
            if (outlines.get(id) == null || outlines.get(id).isLoading) {
                return false;
            }
        }
        return true;
    }

    /** The outline's object in the local datastore, or null. */
    private static ParseObject local(String id) {
        try {
            // Looks up the pinned object by its remoteObjectId under Outline's class name; only
            // the first match is used.
            List<ParseObject> found = ParseQuery.getQuery(Outline.class.getName()).fromLocalDatastore()
                    .whereEqualTo("remoteObjectId", id).find();
            return found.isEmpty() ? null : found.get(0);
        } catch (ParseException e) {
            // Turns the checked query failure into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void subscribedStartDownloadsEnabledItemsAndPickingOneSavesItSeen() {
        subscribedStart("flower", "house");

        Map<String, Outline> outlines = OutlineManager.getInstance().getOutlines();
        // The key set must be exactly the three bundled outlines plus the two downloaded items.
        assertEquals(new HashSet<>(Arrays.asList("o1", "o2", "o3", "flower", "house")), outlines.keySet());
        Outline flower = outlines.get("flower");
        assertTrue(flower.isNew);
        assertTrue(flower.downloadProgress > 0);
        // Each item writes three files into local storage, named outlines/ plus the id plus a
        // suffix.
        for (String file : new String[]{"_icon.png", "_mask.png", "_outline.png"}) {
            assertTrue(Gdx.files.local("outlines/flower" + file).exists());
        }

        Ui.tap(device, Ui.ui("contourButton"));
        ImageButton button = Ui.outlineButton(outline -> outline == flower);
        Stack stack = (Stack) button.getParent();
        // The button's stack holds two children while the outline is new, and one after it is
        // picked.
        assertEquals(2, stack.getChildren().size);
        Ui.tap(device, button);
        DrawingProcessController controller = Ui.ui("controller");
        // Waits until the controller's private currentContour is the very texture the local
        // AssetManager holds for the flower outline.
        device.until(() -> flower.isReady() && Ui.field(controller, DrawingProcessController.class, "currentContour")
                == AssetManager.getLocalInstance().get("outlines/flower_outline.png", Texture.class), "the outline");

        assertEquals(1, stack.getChildren().size);
        assertFalse(flower.isNew);
        // The cleared is_new flag reaches the datastore copy later than the in-memory flag, so the
        // test polls for it.
        device.until(() -> !local("flower").getBoolean("is_new"), "is_new saved");
    }

    @Test
    public void aDownloadedOutlinePickedWhileABackgroundLoadsIsKept() {
        subscribedStart("flower");
        Outline flower = OutlineManager.getInstance().getOutlines().get("flower");
        ImageButton button = Ui.outlineButton(outline -> outline == flower);
        // toggle changes the button directly, without a touch going through Device.
        button.toggle();
        DrawingProcessController controller = Ui.ui("controller");
        device.until(() -> Ui.field(controller, DrawingProcessController.class, "currentContour") != null, "the outline");
        Texture contour = AssetManager.getLocalInstance().get("outlines/flower_outline.png", Texture.class);

        // Two picks within one frame: the sea has yet to load, the outline is loaded.
        ((Button) Ui.<Table>ui("backgroundPopup").getChildren().get(5)).toggle();
        button.toggle();
        // Keeps updating the asset manager until it reports that it has finished, so the sea is
        // loaded.
        device.until(() -> AssetManager.getInstance().update(), "the sea");
        device.frame();

        // The later pick wins: the contour stays the flower texture that was already set, even
        // after the sea loads.
        assertSame(contour, Ui.field(controller, DrawingProcessController.class, "currentContour"));
    }

    @Test
    public void failedDownloadsLeaveTheItemToDownloadOnTheNextStart() throws JSONException {
        JSONObject house = device.server.get("ColoringItem", "house");
        String[] files = {"icon", "mask", "outline"};
        for (String file : files) {
            // Points all three files at names the server lacks, so the house downloads fail.
            house.getJSONObject(file).put("name", "gone_" + file + ".png");
        }
        subscribedStart("flower");
        long end = System.currentTimeMillis() + 1000;
        // Waits one second of wall-clock time for the failed downloads to give up.
        device.until(() -> System.currentTimeMillis() > end, "Parse to give up on the house");
        assertTrue(OutlineManager.getInstance().getOutlines().get("house").isLoading);

        for (String file : files) {
            house.getJSONObject(file).put("name", "house_" + file + ".png");
        }
        // With the real names back, the restart downloads all three files again, so loadedPics is
        // 3.
        device.restart();
        device.until(() -> downloaded("house") && pinned("house"), "the new download");
        assertEquals(3, OutlineManager.getInstance().getOutlines().get("house").loadedPics);
    }

    @Test
    public void aNewStartKeepsUpToDateItemsDownloadsStaleOnesAgainAndRemovesDroppedOnes() throws JSONException {
        // Enables boat so the first start downloads three items.
        device.server.get("ColoringItem", "boat").put("enabled", true);
        subscribedStart("flower", "house", "boat");

        // A newer updatedAt makes the pinned house stale, and disabling boat drops it from the
        // server list.
        device.server.get("ColoringItem", "house").put("updatedAt", "2026-12-10T10:00:00.000Z");
        device.server.get("ColoringItem", "boat").put("enabled", false);
        device.restart();
        device.until(() -> local("boat") == null, "the merge");
        device.until(() -> downloaded("flower", "house") && pinned("house"), "the new download");

        Map<String, Outline> outlines = OutlineManager.getInstance().getOutlines();
        assertEquals(new HashSet<>(Arrays.asList("o1", "o2", "o3", "flower", "house")), outlines.keySet());
        // The flower copy is still current, so it is kept and no pictures load for it (0), while
        // the stale house downloads all three again.
        assertEquals(0, outlines.get("flower").loadedPics);
        assertEquals(3, outlines.get("house").loadedPics);
    }

    @Test
    public void withoutBillingTheLocalOutlinesLoad() {
        subscribedStart("flower", "house");

        // With billing unavailable, the outlines pinned by the first start are loaded from the
        // datastore.
        device.billing.setUnavailable();
        device.restart();
        device.until(() -> downloaded("flower", "house"), "the local outlines");

        Map<String, Outline> outlines = OutlineManager.getInstance().getOutlines();
        // Five is the three bundled outlines plus the two local ones; house stays unlocked and
        // downloads nothing, so loadedPics is 0.
        assertEquals(5, outlines.size());
        assertFalse(outlines.get("house").isLocked);
        assertEquals(0, outlines.get("house").loadedPics);
    }
}
