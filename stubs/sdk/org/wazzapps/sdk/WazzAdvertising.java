// Stand-in for the Wazzapps ad SDK, which no registry here serves: starting it only logs the tracked
// activity; no ads are fetched or shown.
package org.wazzapps.sdk;

import android.app.Activity;
import android.util.Log;

public class WazzAdvertising {

    public WazzAdvertising(Activity activity) {
        Log.i("WazzAdvertising", "started for " + ((WazzTrackedActivity) activity).getActivityName());
    }
}
