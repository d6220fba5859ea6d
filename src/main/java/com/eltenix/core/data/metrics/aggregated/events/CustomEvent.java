/*
 * Holds occurrences of custom events as a map from event name to a list of records, starting with
 * one record for the given name and parameters. Each new record is tagged with the current session
 * id, and addEntry appends another event's records under their names. addRecordParameter stamps a
 * key on every record held, and toJSON writes one object per name with each record's JSON plus its
 * parameters.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.security.DTDEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {

    private static final long serialVersionUID = 1L;
    private static final String NAME_KEY = "name";

    private String eventName;
    private HashMap<String, ArrayList<CustomEventRecord>> events;

    public CustomEvent(String eventName, CustomEventParams eventParams) {
        // Public construction always creates an untimed record; the timed flag is reachable only
        // through the private constructor.
        this(eventName, eventParams, false);
    }

    private CustomEvent(String aEventName, CustomEventParams aEventParams, boolean isTimed) {
        super("Custom Event", "ce");
        eventName = aEventName;
        CustomEventRecord eventRecord = new CustomEventRecord(aEventParams, isTimed);
        // The session id is read when the event is built and stored as a record parameter.
        eventRecord.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());

        events = new HashMap<String, ArrayList<CustomEventRecord>>();
        events.put(eventName, new ArrayList<CustomEventRecord>());
        events.get(eventName).add(eventRecord);
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public boolean addEntry(CustomEvent entry) {
        boolean result = false;
        if(entry != null) {
            for(Map.Entry<String, ArrayList<CustomEventRecord>> metricEvents : entry.events.entrySet()) {
                if(events.get(metricEvents.getKey()) == null) {
                    // The incoming list object itself is stored, so both events share it and later
                    // additions through either show in both.
                    events.put(metricEvents.getKey(), metricEvents.getValue());
                } else {
                    events.get(metricEvents.getKey()).addAll(metricEvents.getValue());
                }
            }
            // True for any non-null entry, even one with no records.
            result = true;
        }
        return result;
    }

    @Override
    public void addRecordParameter(String key, Object paramsValue) {
        // Applies to every record under every name, overwriting any earlier value for the same
        // key.
        for(ArrayList<CustomEventRecord> event : events.values()){
            for(CustomEventRecord record : event)
                record.addRecordParameter(key, paramsValue);
        }
    }

    @Override
    public int size(){
        int result = 0;
        for (ArrayList<CustomEventRecord> event : events.values()) {
            result += event.size();
        }
        return result;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject eventObjectString = new JSONObject();

        try {
            JSONArray resultObject = new JSONArray();
            JSONObject eventsByName;
            for (Map.Entry<String, ArrayList<CustomEventRecord>> event : events.entrySet()) {
                eventsByName = new JSONObject();

                eventsByName.put(NAME_KEY, DTDEncoder.encode(event.getKey(), "UTF-8"));
                JSONArray entries = new JSONArray();

                for (CustomEventRecord record : event.getValue()) {
                    JSONObject state = record.toJSON();
                    // Record parameters such as sessionId are handed to the inherited
                    // putDataProperties alongside the record's own JSON.
                    putDataProperties(state, record.getRecordParameters());
                    entries.put(state);
                }

                eventsByName.put("entries", entries);
                resultObject.put(eventsByName);
            }
            eventObjectString.put("entries", resultObject);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return eventObjectString;
    }
}
