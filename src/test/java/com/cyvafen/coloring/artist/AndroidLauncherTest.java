/*
 * Robolectric checks of the launcher activity after Device starts it, with no purchase made. They
 * cover the first screen, where the game view sits in the layout, the billing helper's bound
 * service and subscription support, and which outlines are locked. They also check the advertising
 * SDK's start log and which service receives push messages.
 */
package com.cyvafen.coloring.artist;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.manager.OutlineManager;
import com.cyvafen.draw.artist.screen.CanvasScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @Test
    public void startsWithTheGameViewBillingBoundAndLockedOutlinesWhenUnpaid() {
        // start returns the same Device, so the launcher can be read from it.
        Device device = new Device().start();
        AndroidLauncher launcher = device.launcher();
        assertTrue(device.screen() instanceof CanvasScreen);

        ViewGroup content = launcher.findViewById(android.R.id.content);
        // The game view must be the first child of the content view's first child.
        assertSame(((AndroidGraphics) launcher.getGraphics()).getView(), ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertNotNull(launcher.iabHelper.mService);
        assertTrue(launcher.iabHelper.mSubscriptionsSupported);

        Map<String, Outline> outlines = OutlineManager.getInstance().getOutlines();
        ArrayList<String> locked = new ArrayList<>();
        for (Outline outline : outlines.values()) {
            if (outline.isLocked) {
                locked.add(outline.getId());
            }
        }
        // Nine outlines with six locked leaves three unlocked; o1, o2 and o3 must be among the
        // nine keys.
        assertEquals(9, outlines.size());
        assertTrue(outlines.keySet().containsAll(Arrays.asList("o1", "o2", "o3")));
        assertEquals(6, locked.size());
    }

    @Test
    public void theAdSdkStartsWithTheActivityAndMessagingServiceTakesPushes() {
        AndroidLauncher launcher = new Device().start().launcher();

        // Only the first log entry under the advertising tag is checked.
        assertEquals("started for Game", ShadowLog.getLogsForTag("WazzAdvertising").get(0).msg);
        // setPackage limits the lookup to this app, so the first match must be its own
        // MessagingService.
        List<ResolveInfo> push = launcher.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(launcher.getPackageName()), 0);
        assertEquals(MessagingService.class.getName(), push.get(0).serviceInfo.name);
    }
}
