/*
 * Stand-in for Firebase Analytics (not served here): it records each call with its values and
 * sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps one shared instance, ignoring the Context, and only appends each call to calls with copied
 * Bundles, where Firebase queues events for upload.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** The calls received, as "method" followed by its values, oldest first. */
    public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        calls.add(new Object[] {"logEvent", name, params == null ? null : new Bundle(params)});
    }

    public void setUserId(String id) {
        calls.add(new Object[] {"setUserId", id});
    }

    public void setUserProperty(String name, String value) {
        calls.add(new Object[] {"setUserProperty", name, value});
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        calls.add(new Object[] {"setAnalyticsCollectionEnabled", enabled});
    }

    public void setDefaultEventParameters(Bundle params) {
        calls.add(new Object[] {"setDefaultEventParameters", params == null ? null : new Bundle(params)});
    }

    public void resetAnalyticsData() {
        calls.add(new Object[] {"resetAnalyticsData"});
    }
}
