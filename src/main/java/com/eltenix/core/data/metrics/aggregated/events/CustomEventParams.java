package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.security.DTDEncoder;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Typed parameters for a custom event, capped together at MAX_PARAMS_COUNT across number, string
 * and date values.
 */
public final class CustomEventParams implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = CustomEventParams.class.getSimpleName();

    /**
     * The limit is static, so each new instance overwrites it for all instances, with 10 when no
     * network storage exists.
     */
    private static int MAX_PARAMS_COUNT = 10;

    private HashMap<String, Number> numberParams;
    private HashMap<String, String> stringParams;
    private HashMap<String, Long> dateParams;

    public CustomEventParams() {
        numberParams = new HashMap<>();
        stringParams = new HashMap<>();
        dateParams = new HashMap<>();

        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        MAX_PARAMS_COUNT = networkStorage == null ? 10 : networkStorage.getCustomEventParamsCount();
    }

    /**
     * Put(add) Integer value (as a parameter of CustomEvent) with key to hash map
     *
     * @param key - key of parameter
     * @param value- value of parameter
     */
    public void putInteger(String key, int value) {
        // A null key is ignored without logging; a full set logs and drops the value.
        if (key != null) {
            if (mayAdd())
                putToNumber(key, value);
            else
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    /**
     * Put(add) String value (as a parameter of CustomEvent) with key to hash map
     *
     * @param key - key of parameter
     * @param value- value of parameter
     */
    public void putString(String key, String value) {
        if (key != null) {
            // When the set is full even a key already present is refused, because the check counts
            // entries, not new keys.
            if (mayAdd())
                putToString(key, value);
            else
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    /**
     * Put(add) Float value (as a parameter of CustomEvent) with key to hash map
     */
    public void putFloat(String key, float value) {
        if (key != null) {
            if (mayAdd())
                putToNumber(key, value);
            else
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    /**
     * Put(add) Double value (as a parameter of CustomEvent) with key to hash map
     */
    public void putDouble(String key, double value) {
        if (key != null) {
            if (mayAdd())
                putToNumber(key, value);
            else
                CoreLog.i(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    /**
     * Put(add) Long value (as a parameter of CustomEvent) with key to hash map
     */
    public void putLong(String key, long value) {
        if (key != null) {
            if (mayAdd())
                putToNumber(key, value);
            else
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    private void putToString(String key, String value) {
        // A null value passes the limit check but is dropped here without a log.
        if (key != null && value != null) {
            try {
                // Keys and string values are stored encoded, so lookups elsewhere must use encoded
                // keys.
                stringParams.put(DTDEncoder.encode(key, "UTF-8"),
                        DTDEncoder.encode(value, "UTF-8"));
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
    }

    private void putToNumber(String key, Number value) {
        // A repeated encoded key replaces the old value and does not raise the count.
        if (key != null && value != null) {
            try {
                numberParams.put(DTDEncoder.encode(key, "UTF-8"),
                        value);
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
    }

    private boolean mayAdd() {
        // With the limit at 10, a put succeeds while the three maps hold 9 or fewer entries in
        // total.
        return getParamsCount() < MAX_PARAMS_COUNT;
    }

    int getParamsCount() {
        return numberParams.size() + stringParams.size() + dateParams.size();
    }

    HashMap<String, Number> getNumberParams() {
        return numberParams;
    }

    HashMap<String, String> getStringParams() {
        return stringParams;
    }

    HashMap<String, Long> getDateParams() {
        return dateParams;
    }
}
