// Stand-in for the AppSerenity ad SDK (an ad service, not served as a plain jar): keeps the app id
// it is set up with and every lifecycle call it gets, in order.
package com.appserenity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppSerenity {

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    public static final List<String> CALLS = new ArrayList<>();

    public static void setDebugLog(boolean enabled) {
    }

    public static void setAppIdAndSecret(Activity activity, String appId, String secret, Orientation orientation) {
        CALLS.add("setAppIdAndSecret " + appId + " " + orientation);
    }

    public static void onCreate(Activity activity) {
        CALLS.add("onCreate");
    }

    public static void onResume(Activity activity) {
        CALLS.add("onResume");
    }

    public static void onPause(Activity activity) {
        CALLS.add("onPause");
    }

    public static void onDestroy(Activity activity) {
        CALLS.add("onDestroy");
    }
}
