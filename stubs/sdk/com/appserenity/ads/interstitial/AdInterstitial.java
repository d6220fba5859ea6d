// Stand-in for the AppSerenity ad SDK's interstitial: none is ready unless a test's own setReady
// call makes one ready; showing it uses it up.
package com.appserenity.ads.interstitial;

public class AdInterstitial {
    private static boolean ready;

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static boolean isReadyForced() {
        return ready;
    }

    public static void showAdForced() {
        ready = false;
    }
}
