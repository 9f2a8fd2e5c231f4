/*
 * Drives the menu popup and the main menu through Device. It checks the Android intents they
 * start, the runtime storage permission for sharing, and the analytics events they log. One helper
 * opens the popup and taps a named item. Another registers only a browser for a given URL, so the
 * tests can check that a store link falls back to its web address. The last test passes typed
 * values through AnalyticsLogger and checks that they keep their types in the Firebase bundle.
 */
package com.cyvafen.coloring.artist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.cyvafen.draw.artist.AnalyticsLogger;
import com.cyvafen.draw.artist.Ui;
import com.cyvafen.draw.artist.platform.Analytics;
import com.cyvafen.draw.artist.screen.CanvasScreen;
import com.cyvafen.draw.artist.screen.MenuScreen;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu popup's share and rate, the main menu screen, and what they log. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Device device = new Device();

    private ShadowApplication application() {
        return shadowOf(device.launcher().getApplication());
    }

    private void menu(String item) {
        Ui.tap(device, Ui.ui("menuButton"));
        Ui.tap(device, Ui.button(item));
    }

    /**
     * The PNG that sharing writes to external storage; the tests check whether it exists and how
     * large it is.
     */
    private static File shared() {
        return Gdx.files.external("imageblablabla.png").file();
    }

    @Test
    public void shareAsksForStorageAndOnGrantWritesThePngAndOpensTheChooser() {
        device.start();
        menu("Share");
        // Sharing first asks for write access to external storage. The share event is already
        // logged at the tap, before any answer comes.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(device.launcher()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("share", Ui.lastEvent().first);
        assertEquals("share", Ui.lastEvent().second.getString(FirebaseAnalytics.Param.CONTENT_TYPE));

        // Granting lets the app write the image and then start the chooser.
        device.answerPermissions(true);

        Intent chooser = shadowOf(device.launcher()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream extra is the file URI of the
        // written PNG.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(shared()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shared().length() > 0);
    }

    @Test
    public void shareDeniedWritesAndStartsNothing() {
        device.start();
        menu("Share");
        device.answerPermissions(false);

        Intent started;
        // Drains every started activity; none of them may be a chooser.
        while ((started = shadowOf(device.launcher()).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
        assertFalse(shared().exists());
    }

    @Test
    public void shareWithStorageGrantedGoesStraightToTheChooser() {
        device.start();
        // With the permission granted in advance, no request is made and the chooser starts at
        // once.
        application().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu("Share");

        assertNull(shadowOf(device.launcher()).getLastRequestedPermission());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(device.launcher()).getNextStartedActivity().getAction());
    }

    @Test
    public void rateOpensTheStorePage() {
        device.start();
        menu("Rate");

        assertEquals("market://details?id=com.cyvafen.coloring.artist",
                shadowOf(device.launcher()).getNextStartedActivity().getData().toString());
        assertEquals("rate", Ui.lastEvent().second.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
    }

    @Test
    public void rateOpensTheWebPageWhereNoStoreAppIsThere() {
        device.start();
        assertOpensWithoutAStoreApp("http://play.google.com/store/apps/details?id=com.cyvafen.coloring.artist",
                () -> menu("Rate"));
    }

    /** With only a browser on the phone, step opens url. */
    private void assertOpensWithoutAStoreApp(String url, Runnable step) {
        // A browser is the only activity registered for url.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(device.launcher().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // store-scheme intent fails and the app must open url instead.
        application().checkActivities(true);
        step.run();

        assertEquals(url, shadowOf(device.launcher()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void backOpensTheMainMenuWhosePaintingGoesBackAndMoreGamesSearchesTheStore() {
        device.start();
        // Kept so the test can check that Painting returns to this same instance.
        CanvasScreen canvas = (CanvasScreen) device.screen();
        // Back reaches CanvasScreen's key handler, which shows the menu screen.
        device.backKey();
        assertTrue(device.screen() instanceof MenuScreen);

        Ui.tap(device, Ui.button("More games"));
        // More games searches the store by publisher and logs a SEARCH event.
        assertEquals("market://search?q=pub:ExampleStudio",
                shadowOf(device.launcher()).getNextStartedActivity().getData().toString());
        assertEquals(FirebaseAnalytics.Event.SEARCH, Ui.lastEvent().first);

        Ui.tap(device, Ui.button("Painting"));
        // Painting shows the existing CanvasScreen again rather than a new one, and back still
        // works on it.
        assertSame(canvas, device.screen());
        device.backKey();
        assertTrue(device.screen() instanceof MenuScreen);
    }

    @Test
    public void moreGamesOpensTheWebSearchWhereNoStoreAppIsThere() {
        device.start();
        device.backKey();
        assertOpensWithoutAStoreApp("http://play.google.com/store/search?q=pub:ExampleStudio",
                () -> Ui.tap(device, Ui.button("More games")));
    }

    @Test
    public void analyticsValuesKeepTheirTypesUnderFirebaseNames() {
        device.start();
        HashMap<Analytics.Param, Object> params = new HashMap<>();
        // An int, a float and a boolean must come back through getInt, getFloat and getBoolean
        // under the Firebase parameter names.
        params.put(Analytics.Param.ITEM_ID, 7);
        params.put(Analytics.Param.ITEM_NAME, 1.5f);
        params.put(Analytics.Param.CONTENT_TYPE, true);
        AnalyticsLogger.getInstance().log(Analytics.Event.SELECT_CONTENT, params);

        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, Ui.lastEvent().first);
        Bundle bundle = Ui.lastEvent().second;
        assertEquals(7, bundle.getInt(FirebaseAnalytics.Param.ITEM_ID));
        assertEquals(1.5f, bundle.getFloat(FirebaseAnalytics.Param.ITEM_NAME), 0);
        assertTrue(bundle.getBoolean(FirebaseAnalytics.Param.CONTENT_TYPE));
    }
}
