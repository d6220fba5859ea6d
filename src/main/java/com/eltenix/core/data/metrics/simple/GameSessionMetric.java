package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;

/**
 * A closed game session: its start and end, how each came about, and the pauses within it.
 */
public class GameSessionMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public GameSessionMetric(long startTime, StartSessionEvent startEvent, long endTime,
                             EndSessionEvent endEvent, long delay) {
        super("Game Session", "gs");
        addParameter("startTime", startTime);
        addParameter("startEvent", startEvent.name());
        addParameter("endTime", endTime);
        addParameter("endEvent", endEvent.name());
        addParameter("delay", delay);
    }
}
