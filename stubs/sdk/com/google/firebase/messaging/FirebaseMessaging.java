// Stand-in for the Firebase Messaging SDK, which no registry here serves: a joined topic is
// remembered in memory; nothing is sent anywhere.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Returns void, not the real Task<Void>.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
