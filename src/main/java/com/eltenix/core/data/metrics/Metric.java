package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A recorded event: its name, the code it is reported under, and its parameters.
 */
public class Metric implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String metricName;
    private final String metricCode;
    private final HashMap<String, Object> parameters = new HashMap<>();

    public Metric(String metricName, String metricCode) {
        this.metricName = metricName;
        this.metricCode = metricCode;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void addParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        putDataProperties(json, parameters);
        return json;
    }

    /**
     * Puts each property into the JSON object; collections and maps become JSON arrays and objects.
     */
    protected void putDataProperties(JSONObject json, Map<String, Object> properties) {
        try {
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                json.put(property.getKey(), JSONObject.wrap(property.getValue()));
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
    }
}
