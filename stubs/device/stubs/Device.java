// Plays the phone's part for the app under Robolectric (the device is not rebuilt): a fresh app for
// each start, the store's billing service registered, AndroidLauncher started, then libGDX's GL
// thread part played by calling AndroidGraphics' renderer methods on a 1280x720 surface, touches and
// keys dispatched to the game view. The start command runs Device.Start.
package stubs;

import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.cyvafen.coloring.artist.AndroidLauncher;
import com.cyvafen.draw.artist.AnalyticsLogger;
import com.cyvafen.draw.artist.manager.AssetManager;
import com.cyvafen.draw.artist.manager.LocaleManager;
import com.cyvafen.draw.artist.manager.OutlineManager;
import com.cyvafen.draw.artist.manager.ScreenManager;
import com.cyvafen.draw.artist.manager.SubscriptionManager;
import com.cyvafen.draw.artist.screen.CanvasScreen;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.Parse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    /** Process-wide state a phone drops when the app's process ends. */
    private static final Class<?>[] SINGLETONS = {AssetManager.class, ScreenManager.class, OutlineManager.class,
            SubscriptionManager.class, LocaleManager.class, AnalyticsLogger.class, FirebaseAnalytics.class,
            FirebaseMessaging.class};

    public final PlayBilling billing;
    public final ContentServer server;
    public ActivityController<AndroidLauncher> activity;
    private AndroidGraphics graphics;
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getName().equals("glGetString") ? GLES20.glGetString((Integer) args[0]) : null);

    public Device() {
        freshApp();
        billing = PlayBilling.register();
        server = ContentServer.seeded();
    }

    /** Starts AndroidLauncher and draws frames until the canvas screen shows. */
    public Device start() {
        activity = Robolectric.buildActivity(AndroidLauncher.class).setup();
        graphics = (AndroidGraphics) launcher().getGraphics();
        graphics.onSurfaceCreated(gl, null);
        graphics.onSurfaceChanged(gl, WIDTH, HEIGHT);
        until(() -> screen() instanceof CanvasScreen, "the canvas screen to show");
        frames(2);
        return this;
    }

    /** Starts the app anew on the same phone: its files, datastore, store and server stay. */
    public Device restart() {
        freshApp();
        return start();
    }

    /** Draws frames until done holds, as the phone would while the user waits. */
    public void until(BooleanSupplier done, String what) {
        // The limit is wall time, and frames are drawn as fast as they go, not paced by a display.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("waited in vain for " + what);
            }
            frame();
        }
    }

    public AndroidLauncher launcher() {
        return activity.get();
    }

    public Screen screen() {
        return ((Game) launcher().getApplicationListener()).getScreen();
    }

    /** One pass of the GL thread, after the main thread has run what was posted to it. */
    public void frame() {
        // Main-thread work and the frame run one after the other on one thread here, never at once
        // as on a phone.
        shadowOf(Looper.getMainLooper()).idle();
        graphics.onDrawFrame(gl);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A finger on the screen, in screen pixels with y down. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void touch(int action, float x, float y) {
        // The touch screen reports a finger once a frame at most (60 times a second), so the points
        // of a stroke, which the game keys by the millisecond, never share a time.
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    public void backKey() {
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(2);
    }

    /** Answers the app's last permission request as the user does in the phone's dialog. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(launcher()).getLastRequestedPermission();
        // Unlike the phone's dialog, every permission asked gets one answer. Results start as 0,
        // which is PERMISSION_GRANTED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(launcher().getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        launcher().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        frame();
    }

    private View view() {
        return graphics.getView();
    }

    /** Drops what the last run left in the process, as a phone starting the app anew. */
    private static void freshApp() {
        try {
            for (Class<?> type : SINGLETONS) {
                for (Field field : type.getDeclaredFields()) {
                    // Unlike a process ending, this resets only static fields typed as their own
                    // class; other static state stays.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, newInstance(type));
                    }
                }
            }
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            // Parse waits a second or more before each of its retries of a failed request; here 10 ms.
            Method retryDelay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
            retryDelay.setAccessible(true);
            retryDelay.invoke(null, 10L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 0) {
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        }
        return null;
    }

    /** The start command: starts the app and prints the screen shown. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() {
            Device device = new Device().start();
            System.out.println("Screen shown: " + device.screen().getClass().getSimpleName());
        }
    }
}
