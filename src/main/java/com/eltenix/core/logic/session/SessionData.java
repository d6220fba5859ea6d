/*
 * Records one play session: start and end times from DeviceUtils.getCurrentUnixTime, the level at
 * start and at close, and a running total of idle gaps. The session counts as open until
 * closeSession sets the end time and end event. Until then generateSessionEvent returns null.
 * getSessionLength subtracts the idle total from the wall-clock span, so a resumed session reports
 * only its active time.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.simple.GameSessionMetric;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public class SessionData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until closeSession runs.
     */
    private long startTime;
    private long endTime;

    private int startLevel;
    private int endLevel;

    private long delay;

    private StartSessionEvent startSessionEvent;
    private EndSessionEvent endSessionEvent;

    public SessionData(int startLevel) {
        this.startTime = DeviceUtils.getCurrentUnixTime();

        this.startLevel = startLevel;
        // A session built here always starts with the New event and zero delay.
        this.startSessionEvent = StartSessionEvent.New;
        this.delay = 0;
    }

    /**
     * Can run more than once on a resumed session; each call overwrites the end time and level
     * with the latest values.
     */
    public void closeSession(int level) {
        this.endTime = DeviceUtils.getCurrentUnixTime();
        this.endLevel = level;
        this.endSessionEvent = EndSessionEvent.Closed;
    }
    
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    /**
     * Gaps add up across resumes, e.g. gaps of 5 and 8 give a delay of 13.
     */
    public void addDelay(long delay) {
        this.delay += delay;
    }

    public GameSessionMetric generateSessionEvent() {
        // A null end event means closeSession never ran, so no metric is built and callers get
        // null.
        if (endSessionEvent == null) {
            return null;
        }

        return new GameSessionMetric(startTime, 
            startSessionEvent, 
            endTime, 
            endSessionEvent,
            delay);
    }

    @Override
    public String toString() {
        return "SessionData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", startLevel=" + startLevel +
                ", endLevel=" + endLevel +
                ", delay=" + delay +
                ", startSessionEvent=" + startSessionEvent +
                ", endSessionEvent=" + endSessionEvent +
                '}';
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Example: start 100, end 160 and delay 13 give 47. Before closeSession the end time is 0, so
     * the result is negative.
     */
    public long getSessionLength() {
        return (endTime - startTime) - delay;
    }
}
