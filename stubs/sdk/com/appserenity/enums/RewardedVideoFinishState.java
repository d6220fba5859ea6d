// Stand-in for the AppSerenity ad SDK's RewardedVideoFinishState.
package com.appserenity.enums;

public enum RewardedVideoFinishState {
    COMPLETED,
    NOT_READY
}
