/*
 * Starts and ends an SDKClient session by tracking whether any activity is visible. The
 * constructor opens a session right away. Each activity is keyed by its hashCode and marked true
 * from onActivityCreated/onActivityStarted until onActivityStopped, then dropped on destroy. When
 * a stop leaves no activity marked true, the session ends and isFirstForeground becomes true, so
 * the next onActivityStarted opens a new session; starting a session or pausing any activity sets
 * the flag back to false.
 */
package com.eltenix.core.logic.lifetime;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

public class ElteNixActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "DTDLifecycleCallback";

    private boolean isFirstForeground = true;
    /**
     * Maps an activity hashCode to true while it is created or started and false once it stops.
     */
    private HashMap<Integer, Boolean> activityStates = new HashMap<>();

    public ElteNixActivityLifecycleCallback() {
        startSession();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityStates.put(activity.hashCode(), true);

        // Only true after endSession, so returning from the background starts one new session
        // while switching between visible activities does not.
        if (isFirstForeground) {
            startSession();
        }

        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        isFirstForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

        activityStates.put(activity.hashCode(), false);

        if (isAllActivitiesInBackground()) {
            endSession();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStates.remove(activity.hashCode());
    }

    private void startSession() {

        SDKClient.getInstance().startSession();
        isFirstForeground = false;
    }

    private void endSession() {

        SDKClient.getInstance().endSession();
        isFirstForeground = true;
    }

    /**
     * An empty map also counts as all in background, because the loop finds no true value.
     */
    private boolean isAllActivitiesInBackground() {
        for (Boolean state : activityStates.values()) {
            if (state) {
                return false;
            }
        }
        return true;
    }
}
