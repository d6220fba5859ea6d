/*
 * Keeps a user profile as a concurrent key-value map plus a list of keys changed since the last
 * report. setUserData, unsetUserData, append, union and increment change values and record the
 * key. clearUserData sends its own metrics, and generatePeopleMetric turns pending changes into a
 * PeopleMetric and clears the keys it sent. Except in unsetUserData and clearUserData, keys
 * excluded by SDKClient's network storage are skipped. Only setUserData checks the types of
 * reserved keys.
 */
package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerPreferences implements Serializable {
    private static final long serialVersionUID = 0L;
    private ConcurrentHashMap<String, Object> preferences;
    /**
     * Can hold the same key more than once; generatePeopleMetric sends it once and removes every
     * copy it snapshotted.
     */
    private CopyOnWriteArrayList<String> changedKeys;

    private static final String[] reservedKeys = new String[]{
            "name",
            "email",
            "phone",
            "photo",
            "age",
            "gender",
            "cheater"
    };

    /**
     * Parallel to reservedKeys by index and used only to name the expected type in the log;
     * checkValueForType does the actual check by the same index, e.g. "age" is index 4 and must be
     * an Integer.
     */
    private static final Object[] reservedTypes = new Object[]{
            "",
            "",
            "",
            "",
            0,
            Gender.Unknown,
            false
    };

    public PlayerPreferences() {
        preferences = new ConcurrentHashMap<>();
        changedKeys = new CopyOnWriteArrayList<>();
    }

    public boolean wasChanged() {
        return changedKeys.size() > 0;
    }

    void setUserData(Map<String, Object> keyValue) {

        // Nulls depend on the key: "email" mapped to null fails the String check and is skipped,
        // while "score" mapped to null passes and is removed, counted and marked changed.
        int successfulProps = 0;
        for (Map.Entry<String, Object> entry : keyValue.entrySet()) {

            String key = entry.getKey();
            Object value = entry.getValue();

            // Checks run in order: non-empty key, reserved type, exclusion by network storage.
            // Gender is stored as its reason code, not the enum; a null value removes the key.
            if (isKeyCorrect(key) && isReservedCheckCompleted(key, value) && !isKeyIgnored(key)) {
                if (value instanceof Gender)
                    preferences.put(key, ((Gender) value).getReasonCode());
                else if (value == null)
                    preferences.remove(key);
                else
                    preferences.put(key, value);
                changedKeys.add(key);
                successfulProps++;
                CoreLog.d("ElteNix", "\tSet '" + key + "' with value '" + value + "'");
            }
        }

        if (successfulProps > 0) {
            CoreLog.i("ElteNix", "User data was set successfully");
        }
    }

    Object getObject(String key) {
        return preferences.get(key);
    }

    /**
     * Removed keys stay in changedKeys, so generatePeopleMetric sends them with the
     * "[eltenix_null]" marker.
     */
    void unsetUserData(List<String> keys) {

        int successfulProps = 0;
        for (String key : keys) {

            if (isKeyCorrect(key)) {
                preferences.remove(key);
                changedKeys.add(key);
                successfulProps++;
            }
        }

        if (successfulProps > 0) {
            CoreLog.i("ElteNix", "User data was successfully removed from user profile");
        }
    }

    void clearUserData() {

        // Saved first so the cheater flag survives the clear.
        Object cheaterValue = preferences.get("cheater");

        // A non-empty profile is reported as a PeopleMetric with null data before clearing. Any
        // unsent changes are dropped, and a kept cheater value is re-sent as the only changed key.
        if (preferences.size() > 0)
            SDKClient.getInstance().addMetric(new PeopleMetric(null));
        preferences.clear();
        changedKeys.clear();

        if (cheaterValue != null) {
            preferences.put("cheater", cheaterValue);
            changedKeys.add("cheater");
            SDKClient.getInstance().addMetric(generatePeopleMetric());
        }

        CoreLog.i("ElteNix", "All user data was successfully cleared");
    }

    /**
     * Adds to a list-valued property and keeps duplicates: "tags" holding ["a"] appended with
     * ["b","c"] and then "b" becomes ["a","b","c","b"]. A missing key starts as an empty
     * ArrayList, and an existing non-collection value is logged and left unchanged.
     */
    public void append(Map<String, Object> keyValue) {

        boolean wasAppend = false;
        for (Map.Entry<String, Object> entry : keyValue.entrySet()) {

            String key = entry.getKey();
            Object value = entry.getValue();

            if (!isKeyCorrect(key) || isKeyIgnored(key))
                continue;

            Object val = preferences.get(key);
            if (val == null) {
                // putIfAbsent followed by a fresh get uses whichever list ends up in the map.
                preferences.putIfAbsent(key, new ArrayList<>());
                val = preferences.get(key);
            }

            if (val instanceof Collection) {
                try {
                    if (value instanceof Collection)
                        ((Collection) val).addAll((Collection) value);
                    else
                        ((Collection) val).add(value);
                } catch (Exception e) {
                    CoreLog.e("ElteNix", "", e);
                }
                wasAppend = true;
            } else {
                CoreLog.i("ElteNix", "Type mismatch. The value of property to append with must be Collection.");
                continue;
            }

            changedKeys.add(key);
        }

        if (wasAppend)
            CoreLog.i("ElteNix", "User data was appended successfully");
    }

    /**
     * Like append but adds only elements not already present: ["a","b"] unioned with ["b","c"]
     * becomes ["a","b","c"]. The key is marked changed only when something was actually added.
     * Empty keys are skipped without a log, and a null map is ignored.
     */
    void union(Map<String, Object> keyValue) {
        if (keyValue == null)
            return;

        boolean wasAppend = false;
        for (Map.Entry<String, Object> entry : keyValue.entrySet()) {

            String key = entry.getKey();

            Object value = entry.getValue();
            Object val;

            if (key.isEmpty() || isKeyIgnored(key))
                continue;

            val = preferences.get(key);

            if (val == null) {
                // A collection value for a new key is copied into a new list; a single value is
                // wrapped in one.
                if (value instanceof Collection)
                    preferences.put(key, new ArrayList<>((Collection) value));
                else
                    preferences.put(key, new ArrayList<>(Collections.singletonList(value)));
                wasAppend = true;
                changedKeys.add(key);
            } else if (val instanceof Collection) {
                if (value instanceof Collection) {
                    for (Object u : (Collection) value) {
                        if (!((Collection) val).contains(u)) {
                            ((Collection) val).add(u);
                            changedKeys.add(key);
                            wasAppend = true;
                        }
                    }
                } else {
                    if (!((Collection) val).contains(value)) {
                        ((Collection) val).add(value);
                        changedKeys.add(key);
                        wasAppend = true;
                    }
                }
            } else {
                CoreLog.i("ElteNix", "Type mismatch. The value of property to union with must be Collection.");
            }
        }

        if (wasAppend)
            CoreLog.i("ElteNix", "User data was union successfully");
    }

    /**
     * Adds numbers to stored values, treating a missing key as 0: absent "coins" plus 5 stores
     * Integer 5, and a later 2.5 gives Double 7.5. A null increment or a stored non-number is
     * logged and skipped.
     */
    void increment(Map<String, Number> keyValue) {

        int successfulProps = 0;
        for (Map.Entry<String, Number> entry : keyValue.entrySet()) {

            String key = entry.getKey();

            if (isKeyCorrect(key) && !isKeyIgnored(key)) {

                Number value = entry.getValue();
                Object val;

                if (value == null) {
                    CoreLog.i("ElteNix", "Increment value can't be null");
                    continue;
                }

                val = preferences.get(key);
                if (val == null) {
                    val = 0;
                } else if (!(val instanceof Number)) {
                    CoreLog.i("ElteNix", "The property value you want to increment is not a Number.");
                    continue;
                }

                val = add(val, value);

                preferences.put(key, val);
                changedKeys.add(key);
                successfulProps++;
                CoreLog.d("ElteNix", "\tnew value '" + key + "' is " + val);
            }
        }

        if (successfulProps > 0) {
            CoreLog.i("ElteNix", "User data was successfully incremented");
        }
    }

    /**
     * The result type follows the operands in this order: Double, then Float, then Long, otherwise
     * int. For example, Integer 3 plus Long 4 gives Long 7. In the int branch, Integer.MAX_VALUE
     * plus 1 wraps to Integer.MIN_VALUE.
     */
    public Object add(Object lhs, Object rhs) {

        if (lhs instanceof Number && rhs instanceof Number) {

            if (lhs instanceof Double || rhs instanceof Double)
                return (((Number) lhs).doubleValue() + ((Number) rhs).doubleValue());

            else if (lhs instanceof Float || rhs instanceof Float)
                return (((Number) lhs).floatValue() + ((Number) rhs).floatValue());

            else if (lhs instanceof Long || rhs instanceof Long)
                return (((Number) lhs).longValue() + ((Number) rhs).longValue());

            else
                return (((Number) lhs).intValue() + ((Number) rhs).intValue());

        } else
            CoreLog.e("ElteNix", "invalid operands for mathematical operator [+]");

        // When either operand is not a Number, lhs is returned unchanged.
        return lhs;
    }

    /**
     * Returns null when nothing changed; otherwise sends each changed key once and removes the
     * keys sent from changedKeys.
     */
    public PeopleMetric generatePeopleMetric() {

        PeopleMetric result = null;
        if (changedKeys.size() > 0) {
            HashMap<String, Object> toSend = new HashMap<>();

            // Keys added to changedKeys while the map is built are not in this snapshot.
            List<String> sentKeys = new ArrayList<>(changedKeys);
            for (String key : sentKeys)
                toSend.put(key, preferences.get(key) == null ? "[eltenix_null]" : preferences.get(key));

            result = new PeopleMetric(toSend);
            // Only the keys sent are dropped; a key changed meanwhile waits for the next metric.
            for (String key : sentKeys)
                changedKeys.remove(key);
        }
        return result;
    }

    /**
     * Asks SDKClient's network storage on every call, so that storage must be available before any
     * mutator other than unsetUserData runs.
     */
    private boolean isKeyIgnored(String key) {

        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();

        if (networkStorage.isProfileKeyExcluded(key)) {
            CoreLog.i("ElteNix", "Key '" + key + "' was ignored");
            return true;
        }

        return false;
    }

    /**
     * Only rejects the empty string; a null key throws NullPointerException on length().
     */
    private boolean isKeyCorrect(String key) {

        if (key.length() == 0) {
            CoreLog.i("ElteNix", "Key can't be empty");
            return false;
        }

        return true;
    }

    private boolean isReservedCheckCompleted(String key, Object value) {

        for (int i = 0; i < reservedKeys.length; i++) {
            // The match ignores case, so "Email" is checked as a String too; keys that are not
            // reserved always pass.
            if (reservedKeys[i].equalsIgnoreCase(key)) {
                if (!checkValueForType(value, i)) {
                    CoreLog.i("ElteNix", "Key '" + key + "' must be a '" + reservedTypes[i].getClass().getSimpleName() + "' type");
                    return false;
                }
            }
        }

        return true;
    }

    private boolean checkValueForType(Object value, int keyIndex) {

        switch (keyIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                return value instanceof String;
            case 4:
                return value instanceof Integer;
            case 5:
                return value instanceof Gender;
            case 6:
                return value instanceof Boolean;
            // No reserved index reaches this branch, because the caller passes only indexes 0 to
            // 6.
            default:
                return true;
        }
    }
}
