/*
 * Per-level record inside a user's metrics. LevelData carries the counters and the balance. Simple
 * metrics are kept in arrival order, and aggregated metrics are kept one per code, with later ones
 * merged in through addEntry. The size counts records, so each aggregated metric contributes its
 * own size.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One level's data and the metrics recorded at it: simple ones in order, aggregated ones merged by
 * code.
 */
public class UserMetrics implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LevelData levelData;
    private final ArrayList<Metric> simpleMetrics = new ArrayList<>();
    private final HashMap<String, AggregatedMetric> aggregatedMetrics = new HashMap<>();

    public UserMetrics(int level, boolean isNew, HashMap<String, Integer> balance) {
        this(new LevelData(level, isNew));
        // The balance is set after LevelData is built; the private constructor used for clones
        // skips this step.
        levelData.setBalance(balance);
    }

    private UserMetrics(LevelData levelData) {
        this.levelData = levelData;
    }

    LevelData getLevelData() {
        return levelData;
    }

    ArrayList<Metric> getSimpleMetrics() {
        return simpleMetrics;
    }

    HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    int getMetricsSize() {
        int size = simpleMetrics.size();
        for (AggregatedMetric metric : aggregatedMetrics.values()) {
            // For example, 2 simple metrics plus a people metric with 3 entries gives 5.
            size += metric.size();
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    boolean addMetric(Metric metric) {
        if (metric instanceof AggregatedMetric) {
            AggregatedMetric stored = aggregatedMetrics.get(metric.getMetricCode());
            if (stored == null) {
                // The first metric of a code is stored itself; later ones with that code only pass
                // their entries into it.
                aggregatedMetrics.put(metric.getMetricCode(), (AggregatedMetric) metric);
            } else {
                stored.addEntry(metric);
            }
        } else {
            simpleMetrics.add(metric);
        }
        // Returns true on both paths, so SDKClient's send check depends only on initialization and
        // size.
        return true;
    }

    boolean isMetricExist(String code) {
        if (aggregatedMetrics.containsKey(code)) return true;
        for (Metric metric : simpleMetrics) {
            if (metric.getMetricCode().equals(code)) return true;
        }
        return false;
    }

    void upSpend(String key, int val) {
        levelData.upSpend(key, val);
    }

    void upEarned(String key, int val) {
        levelData.upEarned(key, val);
    }

    void upBought(String key, int val) {
        levelData.upBought(key, val);
    }

    /**
     * The level's clone with its counters and no metrics.
     */
    UserMetrics createUserMetricsForClone() {
        // The clone gets LevelData's own clone and empty metric collections.
        return new UserMetrics(levelData.createLevelDataForClone());
    }

    void clearLevelResources() {
        levelData.clearResources();
    }

    @Override
    public String toString() {
        return "UserMetrics{" + levelData + ", simple=" + simpleMetrics.size() + ", aggregated=" + aggregatedMetrics.keySet() + '}';
    }
}
