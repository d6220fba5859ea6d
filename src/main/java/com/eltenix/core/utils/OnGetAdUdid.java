/*
 * Called by DeviceUtils.getAdvertiserID on the main thread; the id is null when the lookup failed.
 */
package com.eltenix.core.utils;

public interface OnGetAdUdid {
    void onGet(String advertiserID, boolean limitAdTrackingEnabled);
}
