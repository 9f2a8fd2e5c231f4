/*
 * Android entry activity that starts the drawing game. It first initializes Parse with the local
 * datastore, which the content loader's pin and local queries depend on. It then hands the game
 * platform adapters for sharing, store links and Firebase analytics. Once billing setup finishes,
 * its result picks the content load mode: remote when subscribed, locked when not, and local only
 * when setup fails. Completed purchases trigger a remote reload. Storage permission requests keep
 * the caller's callbacks until the system reports the result.
 */
package com.cyvafen.coloring.artist;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.cyvafen.draw.artist.MiniArtist;
import com.cyvafen.draw.artist.platform.Analytics;
import com.cyvafen.draw.artist.platform.Rater;
import com.cyvafen.draw.artist.platform.Sharer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.Parse;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class AndroidLauncher extends AndroidApplication implements WazzTrackedActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
	IABHelper iabHelper;
    AndroidContentLoader loader;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Callbacks saved by checkPermissions and run on the UI thread when the permission result
     * comes back; only the latest request's pair is kept.
     */
    private Runnable onSharePermissionsGranted;
    private Runnable onSharePermissionsDenied;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1001 are handled; any other request is just logged.
        if (requestCode == 1001) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.i("MINI_ARTIST", "result " + resultCode);
            Log.i("MINI_ARTIST", "response " + response);
            Log.i("MINI_ARTIST", "purchase " + purchaseData);
            Log.i("MINI_ARTIST", "sig " + dataSignature);

            // Response 0 reloads remote content only if the purchase data parses as JSON with a
            // "productId"; otherwise the exception is printed and nothing changes.
            if (response == 0) {
                try {
                    JSONObject json = new JSONObject(purchaseData);
                    String sku = json.getString("productId");

                    if (sku != null) {
                        loader.updateOutlines(loader.LOAD_FROM_REMOTE);
                        iabHelper.getSubscriptionManager().setSubscriptionUpdated(true);

                        // Only this path subscribes the device to the "subscribed" messaging
                        // topic; the response 7 path below does not.
                        FirebaseMessaging.getInstance().subscribeToTopic("subscribed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (response == 7) {
                loader.updateOutlines(loader.LOAD_FROM_REMOTE);
                iabHelper.getSubscriptionManager().setSubscriptionUpdated(true);
            }
        }

        Log.i("MINI_ARTIST", "request " + requestCode);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        new WazzAdvertising(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.numSamples = 2;

        Sharer sharer = new Sharer() {

            @Override
            public void checkPermissions(Runnable onPermisionsGranted, Runnable onPermissionsDenied) {
                int permissionCheck = ActivityCompat.checkSelfPermission(AndroidLauncher.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Without the write permission, the system request is started and the callbacks
                // are kept for the result; with it, the granted callback runs right away.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    requestPermission();
                    onSharePermissionsGranted = onPermisionsGranted;
                    onSharePermissionsDenied = onPermissionsDenied;
                } else {
                    onPermisionsGranted.run();
                }
            }

            @Override
            public void share(File file) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                share.putExtra(Intent.EXTRA_TEXT, "Check out my drawing from Mini Artist application");
                startActivity(Intent.createChooser(share, "Share to"));
            }
        };

        Rater rater = new Rater() {

            @Override
            public void rate() {
                // Opens the store app page for this package and falls back to the store web page
                // if no app handles the market URI.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }

            @Override
            public void moreGames() {
                Uri uri = Uri.parse("market://search?q=pub:ExampleStudio");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio")));
                }
            }
        };

        Analytics analytics = new Analytics() {
            @Override
            public void log(Event eventType, HashMap<Param, Object> params) {
                String event;
                // Only three event types map to Firebase events; any other event is dropped
                // without logging.
                switch (eventType) {
                    case SELECT_CONTENT:
                        event = FirebaseAnalytics.Event.SELECT_CONTENT;
                        break;
                    case SHARE:
                        event = FirebaseAnalytics.Event.SHARE;
                        break;
                    case SEARCH:
                        event = FirebaseAnalytics.Event.SEARCH;
                        break;
                    default:
                        return;
                }

                Bundle bundle = new Bundle();
                for (Map.Entry<Analytics.Param,Object> param : params.entrySet()) {
                    String key;
                    switch (param.getKey()) {
                        case ITEM_ID:
                            key = FirebaseAnalytics.Param.ITEM_ID;
                            break;
                        case ITEM_NAME:
                            key = FirebaseAnalytics.Param.ITEM_NAME;
                            break;
                        case CONTENT_TYPE:
                            key = FirebaseAnalytics.Param.CONTENT_TYPE;
                            break;
                        // Parameters with no Firebase equivalent are skipped.
                        default:
                            continue;
                    }

                    // Only Integer, String, Float and Boolean values are copied into the bundle;
                    // other value types are left out.
                    if (param.getValue() instanceof Integer) {
                        bundle.putInt(key, (Integer) param.getValue());
                    } else if (param.getValue() instanceof String) {
                        bundle.putString(key, (String) param.getValue());
                    } else if (param.getValue() instanceof Float) {
                        bundle.putFloat(key, (Float) param.getValue());
                    } else if (param.getValue() instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) param.getValue());
                    }
                }

                mFirebaseAnalytics.logEvent(event, bundle);
            }
        };

        // Window features must be requested before content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        Parse.Configuration configuration = new Parse.Configuration.Builder(this)
                .server("http://server.example:1337/artist/")
                .applicationId("YOUR_APP_ID")
                .clientKey("YOUR_CLIENT_KEY")
                .enableLocalDataStore()
                .build();
        // Must run before the loader is used, since every loader query and pin goes through Parse.
        Parse.initialize(configuration);

        loader = new AndroidContentLoader();

        iabHelper = new IABHelper(this);
        // The loader is created before this call so the setup callback can use it.
        iabHelper.setup(new IABHelper.IABSetupFinishedListener() {
            @Override
            public void onSetupFinished(boolean success) {
                if (success) {
                    if (iabHelper.isSubscriptionActive()) {
                        loader.updateOutlines(loader.LOAD_FROM_REMOTE);
                    } else {
                        iabHelper.updatePrices();
                        // Without an active subscription, prices are refreshed for display and
                        // content is locked, or loaded locally if no handler is registered yet.
                        loader.updateOutlines(loader.DONT_LOAD);
                    }
                } else {
                    // If billing setup fails, only the pinned local outlines are loaded.
                    loader.updateOutlines(loader.LOAD_FROM_LOCAL);
                }
            }
        });

		// The game receives the same loader instance, so outlines from the setup callback reach
		// the handler it registers.
		View gameView = initializeForView(new MiniArtist(sharer, rater, analytics, loader, Locale.getDefault().getLanguage(), iabHelper), config);
        relativeLayout.addView(gameView);
		setContentView(relativeLayout);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Billing helper resources are released when the activity is destroyed.
        if (iabHelper != null) {
            iabHelper.destroy();
        }
    }

    /**
     * Posts the system permission request to the UI thread, so checkPermissions can call it from
     * any thread.
     */
    public void requestPermission() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(
                        AndroidLauncher.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // A result counts as granted only if one result exists, the first permission is
                // the storage permission, and it was granted; anything else runs the denied
                // callback.
                if ((grantResults.length < 1) ||
                        (!permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                        (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    runOnUiThread(onSharePermissionsDenied);
                } else {
                    runOnUiThread(onSharePermissionsGranted);
                }

                break;
            }
        }
    }

    @Override
    public String getActivityName() {
        // Name this activity reports through the tracked-activity interface.
        return "Game";
    }
}
