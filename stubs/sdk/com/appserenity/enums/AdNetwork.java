// Stand-in for the AppSerenity ad SDK's AdNetwork.
package com.appserenity.enums;

public enum AdNetwork {
    APPSERENITY
}
