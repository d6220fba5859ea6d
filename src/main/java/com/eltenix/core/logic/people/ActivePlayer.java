/*
 * Exposes the active user's profile values to the game. Each writer wraps one key, or for clear
 * all keys, in a Runnable that change() hands to the SDK's events queue. The task looks the
 * preferences up only when it runs, so it acts on whichever user's DataStorage is active at that
 * moment. Reads skip the queue and go straight to the preferences, so they need the SDK
 * initialized.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.Collections;

/**
 * The active user's profile. Changes made before the SDK is initialized wait in its queue.
 */
public class ActivePlayer {

    /**
     * Looked up on every call rather than cached, so a switch of active user in UsersStorages is
     * followed by the next read or queued write.
     */
    private static PlayerPreferences preferences() {
        return SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
    }

    private static void change(Runnable change) {
        SDKClient.getInstance().getEventsQueue().addTask(change);
    }

    public void setUserData(final String key, final Object value) {
        change(new Runnable() {
            public void run() {
                // Each write passes a one-entry map, so every queued task carries a single key.
                preferences().setUserData(Collections.singletonMap(key, value));
            }
        });
    }

    /**
     * The value stored under the key; null before the SDK is initialized.
     */
    public Object get(String key) {
        if (!SDKClient.getInstance().isInitialized()) {
            CoreLog.notInitializedMessage();
            return null;
        }
        // Answers from the stored preferences at call time, so a write still waiting in the queue
        // is not yet visible here.
        return preferences().getObject(key);
    }

    public void unset(final String key) {
        change(new Runnable() {
            public void run() {
                preferences().unsetUserData(Collections.singletonList(key));
            }
        });
    }

    public void clear() {
        change(new Runnable() {
            public void run() {
                preferences().clearUserData();
            }
        });
    }

    public void append(final String key, final Object value) {
        change(new Runnable() {
            public void run() {
                preferences().append(Collections.singletonMap(key, value));
            }
        });
    }

    public void union(final String key, final Object value) {
        change(new Runnable() {
            public void run() {
                preferences().union(Collections.singletonMap(key, value));
            }
        });
    }

    public void increment(final String key, final Number value) {
        change(new Runnable() {
            public void run() {
                preferences().increment(Collections.<String, Number>singletonMap(key, value));
            }
        });
    }
}
