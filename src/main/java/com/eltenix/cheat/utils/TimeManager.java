/*
 * Detects clock tampering by comparing the device's wall clock with two references: the timestamp
 * written by the previous checkTime call and a server time. checkTime reads the old timestamp,
 * overwrites it with the current time and, if given a listener, fetches the server time once. It
 * keeps that time as an offset from seconds since boot, so later calls rebuild it without a
 * request. getTimeStatus judges these values against the current time with a one-hour tolerance,
 * using fields that only checkTime fills.
 */
package com.eltenix.cheat.utils;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.eltenix.cheat.consts.TimeStatus;
import com.eltenix.cheat.listener.OnGetTimestamp;
import com.eltenix.cheat.listener.OnTimeVerifyListener;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.DeviceUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeManager {
    private static final String TIME_STORAGE_NAME = "timed";
    private static TimeManager instance;
    /**
     * Server seconds minus seconds since boot at fetch time; adding the current seconds since boot
     * later gives the server's present time without relying on the wall clock.
     */
    private long deltaTime;
    /**
     * Seconds written by the previous checkTime, or the current time when no readable file exists.
     */
    private long savedTimestamp;
    private long currentTimestamp;
    /**
     * Zero means not fetched yet, which makes checkTime send a request.
     */
    private long serverTimestamp;

    public static TimeManager getInstance() {
        if (instance == null)
            instance = new TimeManager();
        return instance;
    }

    private TimeManager() {
        currentTimestamp = System.currentTimeMillis() / 1000;
    }

    public void checkTime(final OnTimeVerifyListener listener) {
        // Loading must come before saving, or the value just written would be read back.
        savedTimestamp = loadSavedTimestamp();
        saveTimestamp();
        // Without a listener only the file is updated and no request is made.
        if (listener != null) {
            if (serverTimestamp == 0) {
                loadServerTimestamp(new OnGetTimestamp() {
                    @Override
                    public void getTimestamp(long serverTime) {
                        serverTimestamp = serverTime;
                        // E.g. a server time of 100000 with 500 s since boot gives deltaTime
                        // 99500.
                        deltaTime = serverTime - SystemClock.elapsedRealtime() / 1000;
                        listener.onVerify(getTimeStatus());
                    }
                });
            } else {
                // The server's time is carried forward by the time elapsed since it was fetched.
                serverTimestamp = deltaTime + SystemClock.elapsedRealtime() / 1000;
                listener.onVerify(getTimeStatus());
            }

        }
    }

    private void saveTimestamp() {
        Context context = SDKClient.getInstance().getContext();
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(TIME_STORAGE_NAME, Context.MODE_PRIVATE);
            // Seconds are written as decimal text, the format loadSavedTimestamp parses.
            fos.write(String.valueOf(System.currentTimeMillis() / 1000).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long loadSavedTimestamp() {
        Context localContext = SDKClient.getInstance().getContext();
        // Fallback when the file is missing or unparsable, so a first run compares the clock with
        // itself.
        long result = System.currentTimeMillis() / 1000;
        FileInputStream fis;
        try {
            fis = localContext.openFileInput(TIME_STORAGE_NAME);
            String str = "";
            while (fis.available() > 0) {
                // Each byte is taken as one character, which is enough for the ASCII digits
                // saveTimestamp writes.
                char code = (char) fis.read();
                str += String.valueOf(code);
            }
            fis.close();
            result = Long.parseLong(str);
        } catch (Exception e) {
        }
        return result;
    }

    private void loadServerTimestamp(final OnGetTimestamp listener) {
        Request request = new Request(Request.getBalancerUrl());
        request.addParameter("f", "get_current_time");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.addParameter("uid", Build.SERIAL);
        request.setNeedSigned(true);

        CoreAsyncTask task = new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response response) {
                try {
                    // An empty body, a reply without time or bad JSON all fall back to the device
                    // clock, so deltaTime then follows local time.
                    if (!response.getResponseMessage().equals("")) {
                        JSONObject json = new JSONObject(response.getResponseMessage());
                        if (json.has("time") && listener != null) {
                            listener.getTimestamp(json.optLong("time"));
                        } else {
                            listener.getTimestamp(DeviceUtils.getCurrentUnixTime());
                        }
                    } else {
                        listener.getTimestamp(DeviceUtils.getCurrentUnixTime());
                    }
                } catch (JSONException e) {
                    listener.getTimestamp(DeviceUtils.getCurrentUnixTime());
                }
            }
        });
        task.execute(request);
    }


    /**
     * This method returns value for time-cheat
     *
     * @return time status
     */
    public TimeStatus getTimeStatus() {
        long realTime = System.currentTimeMillis() / 1000;
        // Rewind means the stored time or the server time is over an hour ahead of the device
        // clock; e.g. real 10000 with saved 14000 gives Rewind, since 14000 > 13600.
        if (savedTimestamp > realTime + 3600 || serverTimestamp > realTime + 3600) {
            return TimeStatus.Rewind;
        } else {
            // Forward means the device clock is over an hour past server time; e.g. server 10000
            // with real 14000 gives Forward, since 13600 < 14000, while gaps up to 3600 s either
            // way stay Valid.
            if (serverTimestamp + 3600 < realTime){
                return TimeStatus.Forward;
            } else {
                return TimeStatus.Valid;
            }
        }
    }

}
