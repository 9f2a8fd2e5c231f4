// Stand-in for the Wazzapps ad SDK, which no registry here serves: an activity the SDK tracks by name.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {

    String getActivityName();
}
