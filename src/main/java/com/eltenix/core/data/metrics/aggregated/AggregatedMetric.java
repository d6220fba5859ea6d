package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

/**
 * A metric whose later entries of the same code merge into the first one stored.
 */
public abstract class AggregatedMetric<T> extends Metric {
    private static final long serialVersionUID = 1L;

    public AggregatedMetric(String metricName, String metricCode) {
        super(metricName, metricCode);
    }

    public abstract boolean addEntry(T entry);

    /**
     * A parameter for each record; by default the metric's own.
     */
    public void addRecordParameter(String key, Object value) {
        addParameter(key, value);
    }

    /**
     * The number of records held.
     */
    public abstract int size();
}
