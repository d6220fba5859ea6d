/*
 * Represents one occurrence of a custom event: a start time taken at creation, start parameters,
 * optional end parameters, an accumulated duration and free-form record parameters. toJSON always
 * writes t1, writes t2 and d only when nonzero, then adds a p object of typed parameter groups
 * built by paramsToJSON. For timed records it first reshapes the end parameters to the start
 * parameters' keys. updateDuration adds active time measured from the later of the start time and
 * the interval start.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CustomEventRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private CustomEventParams startParams, endParams;
    private long startTime;
    private long endTime;
    private int duration;
    private int id;
    private boolean isTimed;
    private HashMap<String, Object> recordParameters;

    /**
     * startParams is kept by reference, so later puts on the same CustomEventParams object still
     * show in toJSON.
     */
    CustomEventRecord(CustomEventParams eventParams, boolean _isTimed) {
        startParams = eventParams;
        startTime = DeviceUtils.getCurrentUnixTime();
        isTimed = _isTimed;
        recordParameters = new HashMap<String, Object>();
    }

    public void addRecordParameter(String key, Object paramsValue){
        if(recordParameters == null)
            recordParameters = new HashMap<String, Object>();
        recordParameters.put(key, paramsValue);
    }

    /**
     * Recreates the map if null so callers can put into the result without a check.
     */
    HashMap<String, Object> getRecordParameters(){
        if(recordParameters == null) recordParameters = new HashMap<>();
        return recordParameters;
    }

    /**
     * Adds t2 minus the later of startTime and t1: with startTime 100, t1 90, t2 130 it adds 30;
     * with t1 110 it adds 20. The += narrows the long difference to int implicitly.
     */
    void updateDuration(long t1, long t2) {
        if (startTime > t1)
            duration += t2 - startTime;
        else
            duration += t2 - t1;
    }

    JSONObject toJSON() {
        JSONObject state = new JSONObject();
        try {
            state.put("t1",startTime);

            if (endTime != 0)
                state.put("t2",endTime);

            if (duration != 0) state.put("d",duration);

            JSONObject jsonStrings = new JSONObject();
            // With no start params the whole p block is skipped, so end params are never sent
            // alone.
            if (startParams != null && startParams.getParamsCount() > 0){
                jsonStrings.put("t1",paramsToJSON(startParams));

                // Timed events send end params with the same keys as the start params
                if (isTimed) {
                    // A new CustomEventParams also resets the shared static limit from network
                    // storage; the puts below go straight to the maps and are not limited by it.
                    if (endParams == null)
                        endParams = new CustomEventParams();
                    // Missing keys get defaults 0, empty string and 0L. Example: start {level,
                    // mode} with end {level=5, extra=1} becomes {level=5, mode=""} after this
                    // fill, and extra is dropped below.
                    for (String key : startParams.getNumberParams().keySet())
                        if (endParams.getNumberParams().containsKey(key) == false)
                            endParams.getNumberParams().put(key,0);
                    for (String key : startParams.getStringParams().keySet())
                        if(endParams.getStringParams().containsKey(key) == false)
                            endParams.getStringParams().put(key,"");
                    for (String key : startParams.getDateParams().keySet())
                        if(endParams.getDateParams().containsKey(key) == false)
                            endParams.getDateParams().put(key, 0L);

                    // Iterates over a copy of the key set because removing from a HashMap while
                    // iterating its own key set would throw ConcurrentModificationException.
                    for (String key : new ArrayList<>(endParams.getNumberParams().keySet()))
                        if(startParams.getNumberParams().containsKey(key) == false)
                            endParams.getNumberParams().remove(key);
                    for (String key : new ArrayList<>(endParams.getStringParams().keySet()))
                        if (startParams.getStringParams().containsKey(key) == false)
                            endParams.getStringParams().remove(key);
                    for (String key : new ArrayList<>(endParams.getDateParams().keySet()))
                        if (startParams.getDateParams().containsKey(key) == false)
                            endParams.getDateParams().remove(key);
                }

                // Untimed records send t2 params only when end params exist and hold at least one
                // entry.
                if (endParams != null && endParams.getParamsCount() > 0)
                    jsonStrings.put("t2",paramsToJSON(endParams));

                if (jsonStrings.length() > 0)
                    state.put("p",jsonStrings);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return state;
    }

    /**
     * Groups parameters by type under double, string and date, leaving out empty groups; every
     * Number, including ints and longs, goes under double.
     */
    private JSONObject paramsToJSON(CustomEventParams eventParams) {
        JSONObject result = new JSONObject();
        HashMap<String, Number> params = eventParams.getNumberParams();
        if (params.size() > 0) {
            JSONObject numberState = new JSONObject();
            try {
                for (Map.Entry<String, Number> entry : params.entrySet()) {
                    numberState.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                result.put("double", numberState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> sParams = eventParams.getStringParams();
        if (sParams.size() > 0) {
            JSONObject stringState = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : sParams.entrySet()) {
                    stringState.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                result.put("string", stringState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Long> dateParams = eventParams.getDateParams();
        if (dateParams.size() > 0) {
            JSONObject dateState = new JSONObject();
            try {
                for (Map.Entry<String, Long> entry : dateParams.entrySet()) {
                    dateState.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                result.put("date", dateState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "Record Id: " + id + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: " + duration + " IsTimed: " + isTimed;
    }
}
