// Stand-in for the TelnoTec push SDK (com.telnotec.sdk), which cannot be had here, used in development and tests only.
package com.telnotec.sdk;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the device's subscription and tags in memory so that PushSession.syncTags runs.
 */
public final class TelnoTec {
    private static final Set<String> tags = new LinkedHashSet<>();
    private static boolean subscribed;

    private TelnoTec() {
    }

    public static synchronized void subscribeToNotifications() {
        subscribed = true;
    }

    public static synchronized boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public static synchronized void removeAllTags() {
        tags.clear();
    }

    public static synchronized void addTag(String tag) {
        tags.add(tag);
    }
}
