// Stand-in for the AppSerenity ad SDK's AdRewardedVideoListener.
package com.appserenity.ads.rwvideo;

import com.appserenity.enums.AdNetwork;
import com.appserenity.enums.RewardedVideoFinishState;

public interface AdRewardedVideoListener {
    void onRewardedVideoAdClosed(AdNetwork adNetwork, RewardedVideoFinishState state, int rewardAmount, String rewardName);
}
