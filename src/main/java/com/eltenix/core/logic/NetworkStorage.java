/*
 * Holds what the balancer's reply sets: the worker URL, the send timing and count, the
 * custom-event parameter limit, the custom-UDID flag, the config version, and metric codes and
 * profile keys to leave out. The JSON constructor reads each field with a fallback. SDKClient
 * stores the result once the active-node request answers, and maySendMetric and
 * isProfileKeyExcluded then filter by the two sets.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;

import java.io.Serializable;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The balancer's config: the worker to send to, the send limits, and what it excludes.
 */
public class NetworkStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "NetworkStorage";

    private String activeNode = "";
    private int sendTime;
    private int sendCount = 10;
    private int customEventParamsCount = 10;
    /**
     * Neither the constructor nor any setter changes this field, so it stays 20.
     */
    private long sessionDelay = 20;
    private boolean useCUID;
    private String configVersion;
    private final HashSet<String> excludeMetrics = new HashSet<>();
    private final HashSet<String> excludeProfileKeys = new HashSet<>();

    public NetworkStorage() {
    }

    public NetworkStorage(JSONObject reply) {
        // A missing "worker" key gives an empty string.
        activeNode = reply.optString("worker");
        // Missing or non-numeric values keep the defaults: sendTime 0, sendCount 10, event params
        // 10.
        sendTime = reply.optInt("timeForRequest", sendTime);
        sendCount = reply.optInt("countForRequest", sendCount);
        customEventParamsCount = reply.optInt("eventParamsCount", customEventParamsCount);
        useCUID = reply.optBoolean("useCustomUDID", false);
        // A missing version stays null instead of becoming an empty string.
        configVersion = reply.optString("configVersion", null);
        readSet(reply.optJSONArray("excludeMetrics"), excludeMetrics);
        readSet(reply.optJSONArray("excludeProfileKeys"), excludeProfileKeys);
    }

    private static void readSet(JSONArray array, HashSet<String> set) {
        // A missing array leaves the set empty; each element is read as a string, and duplicates
        // collapse.
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.optString(i));
        }
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void clearConfigVersion() {
        configVersion = null;
    }

    public void clearExcludeMetrics() {
        excludeMetrics.clear();
    }

    public String getActiveNodeUrl() {
        return activeNode;
    }

    public void setActiveNode(String activeNode) {
        this.activeNode = activeNode;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setCustomEventParamsCount(int customEventParamsCount) {
        this.customEventParamsCount = customEventParamsCount;
    }

    public int getCustomEventParamsCount() {
        return customEventParamsCount;
    }

    public void setIsUseCUID(boolean useCUID) {
        this.useCUID = useCUID;
    }

    public boolean isUseCUID() {
        return useCUID;
    }

    public boolean maySendMetric(Metric metric) {
        // Matches on the metric code, so listing "vp" would refuse every Verify Payment metric.
        return !excludeMetrics.contains(metric.getMetricCode());
    }

    /**
     * Seconds after a session's end within which a new start resumes it.
     */
    public long getSessionDelay() {
        return sessionDelay;
    }

    public boolean isProfileKeyExcluded(String key) {
        return excludeProfileKeys.contains(key);
    }
}
