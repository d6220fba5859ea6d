package com.eltenix.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceUtils {

    public static long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Looks the advertising id up off the main thread, then calls back on the main thread; the id
     * is null when it cannot be had.
     */
    public static void getAdvertiserID(final Context context, final OnGetAdUdid callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                boolean limited = false;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    id = info.getId();
                    limited = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    CoreLog.e("ElteNix", "", e);
                }
                final String advertiserID = id;
                final boolean limitAdTrackingEnabled = limited;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGet(advertiserID, limitAdTrackingEnabled);
                    }
                });
            }
        }).start();
    }

    /**
     * The device id (Android id) and the id it had before, when it changed.
     */
    public static void getDeviceIDs(Context context, OnGetIDs callback) {
        callback.onGetIDs(getDeviceId(context), SDKClient.getInstance().getUsersStorages().getPrevDeviceId());
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
