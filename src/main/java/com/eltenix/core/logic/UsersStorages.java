package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every user's DataStorage and MetricsStorage by user id, the active user, and the storages whose
 * sending failed.
 */
public class UsersStorages implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, DataStorage> dataStorages = new HashMap<>();
    private final HashMap<String, MetricsStorage> metricsStorages = new HashMap<>();
    private final ArrayList<MetricsStorage> failedStorages = new ArrayList<>();
    private String activeUserId;
    private boolean trackingAvailable = true;
    private boolean newInstall;
    private String savedAdvertisingId;
    private String savedUdids;
    private String prevDeviceId;

    public DataStorage getDataStorage() {
        return dataStorages.get(activeUserId);
    }

    MetricsStorage getMetricsStorage() {
        return metricsStorages.get(activeUserId);
    }

    public String getActiveUserId() {
        return activeUserId;
    }

    /**
     * Makes the user active, with storages of its own; the user active before becomes its prev id.
     */
    public void setActiveUserId(String userId) {
        if (userId.equals(activeUserId)) return;
        String prevUserId = activeUserId;
        activeUserId = userId;
        getInfoIfNotExist();
        if (prevUserId != null) {
            getMetricsStorage().setPrevUserId(prevUserId);
            getDataStorage().getSessionInfo().setPrevUserId(prevUserId);
        }
    }

    public int getUsersCount() {
        return dataStorages.size();
    }

    public void getInfoIfNotExist() {
        if (!dataStorages.containsKey(activeUserId)) {
            dataStorages.put(activeUserId, new DataStorage(activeUserId));
        }
        if (!metricsStorages.containsKey(activeUserId)) {
            MetricsStorage metricsStorage = new MetricsStorage(getDataStorage().getLevel());
            metricsStorage.setUserId(activeUserId);
            metricsStorages.put(activeUserId, metricsStorage);
        }
    }

    /**
     * Sessions left open by a process that ended count as opened no more.
     */
    public void clearNotClosedProgression() {
        for (DataStorage dataStorage : dataStorages.values()) {
            dataStorage.getSessionInfo().clearOpenedSessions();
        }
    }

    /**
     * Notes a changed device id; the old one then goes with the next sends as prev.
     */
    public void checkForChangeIds() {
        String deviceId = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
        if (savedUdids != null && !savedUdids.equals(deviceId)) {
            prevDeviceId = savedUdids;
        }
        savedUdids = deviceId;
    }

    public String getPrevDeviceId() {
        return prevDeviceId;
    }

    public void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }

    public void setTrackingAvailable(boolean trackingAvailable) {
        this.trackingAvailable = trackingAvailable;
    }

    public boolean isTrackingAvailable() {
        return trackingAvailable;
    }

    /**
     * The first user put in becomes the active one.
     */
    public void putDataStorage(String userId, DataStorage dataStorage) {
        if (dataStorages.isEmpty()) activeUserId = userId;
        dataStorages.put(userId, dataStorage);
    }

    public void putMetricsStorage(String userId, MetricsStorage metricsStorage) {
        metricsStorages.put(userId, metricsStorage);
    }

    public void setSavedAdvertisingId(String savedAdvertisingId) {
        this.savedAdvertisingId = savedAdvertisingId;
    }

    public void setSavedUdids(String savedUdids) {
        this.savedUdids = savedUdids;
    }

    public void storeFailedStorages(ArrayList<MetricsStorage> storages) {
        failedStorages.addAll(storages);
    }

    /**
     * Sends the failed storages first, then each user's non-empty storage, which a fresh one for
     * the same user and level replaces, keeping the next level's counters.
     */
    public void sendMetrics(Context context, NetworkStorage networkStorage) {
        ArrayList<MetricsStorage> toSend = new ArrayList<>(failedStorages);
        failedStorages.clear();
        for (Map.Entry<String, MetricsStorage> entry : metricsStorages.entrySet()) {
            MetricsStorage sent = entry.getValue();
            if (sent.size() > 0) {
                int level = dataStorages.get(entry.getKey()).getLevel();
                MetricsStorage fresh = new MetricsStorage(level);
                fresh.setUserId(sent.getUserId());
                fresh.copyEndLevelResources(level, sent);
                entry.setValue(fresh);
                toSend.add(sent);
            }
        }
        if (toSend.size() > 0) {
            SDKRequests.sendMetrics(context, networkStorage, toSend);
        }
    }
}
