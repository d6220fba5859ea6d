/*
 * Serializable per-user record that SDKClient reaches through UsersStorages. It holds the level,
 * the SessionInfo that opens and ends sessions, and the PlayerPreferences whose changes become
 * people metrics.
 */
package com.eltenix.core.logic;

import com.eltenix.core.logic.people.PlayerPreferences;
import com.eltenix.core.logic.session.SessionData;
import com.eltenix.core.logic.session.SessionInfo;

import java.io.Serializable;

/**
 * One user's data: id, level, sessions and profile.
 */
public class DataStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "DataStorage";

    private String userId;
    /**
     * A new user starts at level 1 until setLevel replaces it.
     */
    private int level = 1;
    private SessionInfo sessionInfo = new SessionInfo();
    private PlayerPreferences playerPreferences = new PlayerPreferences();
    private String savedAdvertisingId;
    private String savedUdids;

    public DataStorage() {
    }

    /**
     * The session info is tagged with the same user id. The public no-argument constructor leaves
     * both unset.
     */
    DataStorage(String userId) {
        this.userId = userId;
        sessionInfo.setUserId(userId);
    }

    public String getUserId() {
        return userId;
    }

    public int getLevel() {
        return level;
    }

    void setLevel(int level) {
        // Package-private; SDKClient.setLevel updates this field and the metrics storage together.
        this.level = level;
    }

    /**
     * The open session's id (its start time), 0 when none is open.
     */
    public long getSessionId() {
        SessionData session = sessionInfo.getCurrentSessionData();
        // For example, a session that started at time 1700 returns 1700, and no open session
        // returns 0.
        return session != null ? session.getStartTime() : 0;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public PlayerPreferences getPlayerPreferences() {
        return playerPreferences;
    }

    public String getSavedAdvertisingId() {
        return savedAdvertisingId;
    }

    public String getSavedUdids() {
        return savedUdids;
    }
}
