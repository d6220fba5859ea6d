/*
 * Carries the state for a send cycle: a list of MetricsStorage batches, the network storage and
 * the current and previous device ids. popMetricsStorage treats the list as a queue, taking from
 * the front. mergePlayerData folds the people data of later storages into the first one.
 * mergeIdentifiers copies the last storage's user ids onto all the earlier ones.
 * setMetricsStoragesList must be called before pop or either merge, or they throw
 * NullPointerException.
 */
package com.eltenix.core.utils.network;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

public class RequestAssistance {
    private ArrayList<MetricsStorage> metricsStoragesList;
    private NetworkStorage networkStorage;
    private String deviceId;
    private String devicePrevId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevicePrevId() {
        return devicePrevId;
    }

    public void setDevicePrevId(String devicePrevId) {
        this.devicePrevId = devicePrevId;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public ArrayList<MetricsStorage> getMetricsStoragesList() {
        return metricsStoragesList;
    }

    public void setMetricsStoragesList(ArrayList<MetricsStorage> metricsStoragesList) {
        this.metricsStoragesList = metricsStoragesList;
    }

    /**
     * Returns null when the list is empty; otherwise removes and returns index 0.
     */
    public MetricsStorage popMetricsStorage() {
        MetricsStorage metricsStorageData;
        if (metricsStoragesList.size() > 0) {
            metricsStorageData = metricsStoragesList.get(0);
            metricsStoragesList.remove(metricsStorageData);
        } else {
            metricsStorageData = null;
        }

        return metricsStorageData;
    }

    public void mergePlayerData() {
        // With one storage or none there is nothing to merge.
        if (metricsStoragesList.size() > 1) {
            MetricsStorage firstPlayerMetricsStorage = metricsStoragesList.get(0);
            ArrayList<MetricsStorage> toTrash = new ArrayList<>();
            for (int i = 1; i < metricsStoragesList.size(); i++) {
                MetricsStorage currentMetricsStorage = metricsStoragesList.get(i);
                // The first storage takes in people data from each later one. A storage that is
                // empty afterwards is removed, and any that still hold data stay in the list.
                firstPlayerMetricsStorage.absorbPeopleData(currentMetricsStorage);
                if (currentMetricsStorage.size() == 0) {
                    toTrash.add(currentMetricsStorage);
                }
            }
            // Removal waits until after the indexed loop so indexes do not shift while it runs.
            metricsStoragesList.removeAll(toTrash);
        }
    }

    public void mergeIdentifiers() {
        if (metricsStoragesList.size() > 1) {
            // The newest storage is taken as the source of identity. With three storages, indexes
            // 0 and 1 receive the user id and previous user id of index 2.
            MetricsStorage lastMetricsStorage = metricsStoragesList.get(metricsStoragesList.size() - 1);
            for (int i = 0; i < metricsStoragesList.size() - 1; i++) {
                MetricsStorage currentMetricsStorage = metricsStoragesList.get(i);
                currentMetricsStorage.setUserId(lastMetricsStorage.getUserId());
                currentMetricsStorage.setPrevUserId(lastMetricsStorage.getPrevUserId());
            }
        }
    }
}
