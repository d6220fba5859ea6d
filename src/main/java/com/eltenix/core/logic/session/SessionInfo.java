/*
 * Tracks the session lifecycle for one user. startNewSession either resumes the most recently
 * closed session, when the gap since it ended is within the session delay threshold, or creates a
 * new SessionData. It then reports every remaining closed session as a metric through SDKClient
 * and empties the list. openedSessions counts nested starts. endCurrentSession closes the current
 * session on every call but moves it into the closed list only when the count reaches zero, so
 * start and end calls must be paired.
 */
package com.eltenix.core.logic.session;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionInfo implements Serializable {
    public static final String NAME = "com.eltenix.core.logic.session.b";
    private static final long serialVersionUID = 3L;

    private SessionData currentSession;
    private CopyOnWriteArrayList<SessionData> sessions;
    private int openedSessions;

    private String userId;
    private String prevUserId;

    public SessionInfo() {
        sessions = new CopyOnWriteArrayList<>();
        clearOpenedSessions();
    }

    public void startNewSession(int level) {
        // A null list is replaced so the size check below cannot throw.
        if (sessions == null) sessions = new CopyOnWriteArrayList<>();
        CoreLog.d("ElteNix", "Session size: " + sessions.size() + " Opened: " + openedSessions);
        if (sessions.size() > 0) {
            SessionData lastSession = sessions.get(sessions.size() - 1);
            // Gap between now and the moment the last closed session ended.
            long delay = DeviceUtils.getCurrentUnixTime() - lastSession.getEndTime();
            CoreLog.d("ElteNix", "Last session: " + lastSession.toString());

            NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();

            // The threshold falls back to 20 when no NetworkStorage exists. Example: the last
            // session ended at 1000 and now is 1015, so the gap of 15 is within 20. That session
            // leaves the list, becomes current and gains 15 of delay. With a gap of 25 it stays in
            // the list and is reported below.
            if (delay <= (networkStorage == null ? 20 : networkStorage.getSessionDelay())) {
                sessions.remove(sessions.size() - 1);
                currentSession = lastSession;
                currentSession.addDelay(delay);
                CoreLog.d("ElteNix", "Delay after: " + currentSession.getDelay());
            }
        }
        // currentSession can already be set here when a start arrives while a session is open; it
        // is kept and only counted again.
        if (currentSession == null) { 
            CoreLog.d("ElteNix", "Start new session on user " + userId);
            currentSession = new SessionData(level);
        } else {
            CoreLog.d("ElteNix", "Resume session on user " + userId);
        }

        // Every session still in the closed list is removed. Sessions whose length is zero or
        // negative are dropped without a metric.
        Iterator<SessionData> iterator = sessions.iterator();
        ArrayList<SessionData> temp = new ArrayList<>();
        while (iterator.hasNext()) {
            SessionData sessionData = iterator.next();
            if (sessionData.getSessionLength() > 0) {
                SDKClient.getInstance().addMetric(sessionData.generateSessionEvent());
            }
            temp.add(sessionData);
        }
        // Removal happens after the loop, so iteration runs over the full list.
        sessions.removeAll(temp);

        // Counts resumed sessions as well as new ones.
        openedSessions++;
    }

    public void endCurrentSession(int level) {
        CoreLog.d("ElteNix", "Current session: " + currentSession);
        if (currentSession != null) {
            CoreLog.d("ElteNix", "Opened sessions: " + openedSessions);
            // If the count was already zero, it goes negative and the session stays current
            // instead of moving to the list.
            openedSessions--;
            currentSession.closeSession(level);
            if (openedSessions == 0) {
                // The session is parked here so the next startNewSession can resume or report it.
                sessions.add(currentSession);
                currentSession = null;
            }

            CoreLog.d("ElteNix", "End session on user " + userId);
        }
    }

    /**
     * Resets only the nesting count; the current session and the closed list are left as they are.
     */
    public void clearOpenedSessions() {
        openedSessions = 0;
    }

    public SessionData getCurrentSessionData() {
        return currentSession;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public boolean isOpenedSession() {
        return openedSessions > 0;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public String getUserId() {
        return userId;
    }
}
