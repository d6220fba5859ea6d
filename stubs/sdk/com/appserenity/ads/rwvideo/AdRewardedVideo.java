// Stand-in for the AppSerenity ad SDK's rewarded video: none is ready unless a test's own
// setReady call makes one ready. A ready video plays to the end once; with none ready it closes as
// not completed.
package com.appserenity.ads.rwvideo;

import com.appserenity.enums.AdNetwork;
import com.appserenity.enums.RewardedVideoFinishState;

public class AdRewardedVideo {
    private static boolean ready;

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void playVideo(AdRewardedVideoListener listener) {
        RewardedVideoFinishState state = ready ? RewardedVideoFinishState.COMPLETED : RewardedVideoFinishState.NOT_READY;
        ready = false;
        listener.onRewardedVideoAdClosed(AdNetwork.APPSERENITY, state, 0, null);
    }
}
