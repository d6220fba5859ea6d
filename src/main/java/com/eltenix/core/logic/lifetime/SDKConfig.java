/*
 * Holds the context, the application and secret keys, and two storages persisted through IOUtils.
 * Builder sets the keys. loadStorages then reads the network and users storages and folds any
 * legacy data and metrics storage into the users storage, and saveStorages writes both back.
 * configureActiveUser, setTrackingAvailability and isTrackingAvailable use usersStorage directly,
 * so they need loadStorages first. initiateSending, getEventsInPackageCount and getActiveUserId
 * check for null storages instead.
 */
package com.eltenix.core.logic.lifetime;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.Installation;
import com.eltenix.core.utils.log.CoreLog;

public class SDKConfig {

    private final Context context;

    private UsersStorages usersStorage;
    private NetworkStorage networkStorage;

    private String applicationKey;
    private String secretKey;

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    private SDKConfig(Context context) {
        this.context = context;

    }

    /**
     * Both storages must be present; either missing means loadStorages has not filled them.
     */
    public boolean isLoaded() {
        return usersStorage != null && networkStorage != null;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    public UsersStorages getUsersStorage() {
        return usersStorage;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void initiateSending() {
        if (isLoaded())
            usersStorage.sendMetrics(context, networkStorage);
    }

    /**
     * Before the network storage exists, a package holds a default of 10 events.
     */
    public int getEventsInPackageCount() {
        return networkStorage != null ? networkStorage.getSendCount() : 10;
    }

    public String getActiveUserId() {
        return usersStorage != null ? usersStorage.getActiveUserId() : null;
    }

    /**
     * With no users yet, the active user id becomes the empty string; otherwise getInfoIfNotExist
     * runs on the existing users.
     */
    public void configureActiveUser() {
        if (usersStorage.getUsersCount() == 0)
            usersStorage.setActiveUserId("");
        else
            usersStorage.getInfoIfNotExist();

        usersStorage.clearNotClosedProgression();
        usersStorage.checkForChangeIds();

        if (Installation.isNewInstall(context))
            usersStorage.setNewInstall(true);
    }

    public void setTrackingAvailability(boolean trackingAvailability) {
        usersStorage.setTrackingAvailable(trackingAvailability);
    }

    public boolean isTrackingAvailable() {
        return usersStorage.isTrackingAvailable();
    }

    /**
     * usersStorage must be loaded before mergeOldStorages, which writes legacy data into it.
     */
    public void loadStorages() {
        networkStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);

        usersStorage = IOUtils.loadStorage(context, UsersStorages.class,
                "UsersStorages", true);

        mergeOldStorages();
    }

    /**
     * Any exception is only logged, so callers cannot tell whether saving failed.
     */
    public void saveStorages() {
        try {
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
            IOUtils.saveStorage(context, usersStorage, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }
    }

    /**
     * Runs only while a legacy DataStorage file exists. The legacy user id and level are copied
     * onto the metrics storage, and both are stored in the users storage under that id. Both
     * legacy files are then deleted, so later loads skip the merge.
     */
    private void mergeOldStorages() {
        if (IOUtils.isStorageExist(context, DataStorage.NAME)) {
            DataStorage dataStorage = IOUtils.loadDataStorage(context);
            MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, MetricsStorage.NAME, true);

            String userId = dataStorage.getUserId();

            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            usersStorage.putDataStorage(userId, dataStorage);
            usersStorage.putMetricsStorage(userId, metricsStorage);
            usersStorage.setSavedAdvertisingId(dataStorage.getSavedAdvertisingId());
            usersStorage.setSavedUdids(dataStorage.getSavedUdids());

            IOUtils.deleteStorage(context, DataStorage.NAME);
            IOUtils.deleteStorage(context, MetricsStorage.NAME);
        }
    }

    public static class Builder {
        private SDKConfig config;

        public Builder(Context context) {
            config = new SDKConfig(context);
        }

        public Builder setApplicationKey(String applicationKey) {
            config.applicationKey = applicationKey;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            config.secretKey = secretKey;
            return this;
        }

        /**
         * Returns the same instance the setters changed, so setter calls after build still alter
         * the built config.
         */
        public SDKConfig build() {
            return config;
        }
    }
}
