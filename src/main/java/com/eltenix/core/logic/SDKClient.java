/*
 * Process-wide singleton behind ElteNix. init builds an SDKConfig, loads its storages, picks the
 * active user and requests the active node. When the reply arrives, the network storage is set,
 * the initialized flag turns on, queued calls run and everything stored is sent. Metrics go to the
 * active user's MetricsStorage under the current level. Most methods reach the config through
 * getUsersStorages, so they need an init that passed SDKChecker.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.lifetime.ElteNixActivityLifecycleCallback;
import com.eltenix.core.logic.lifetime.EventsQueue;
import com.eltenix.core.logic.lifetime.SDKChecker;
import com.eltenix.core.logic.lifetime.SDKConfig;
import com.eltenix.core.logic.people.PlayerPreferences;
import com.eltenix.core.logic.session.SessionInfo;
import com.eltenix.core.network.OnActiveNodeRequest;
import com.eltenix.core.utils.log.CoreLog;

import java.util.HashMap;

/**
 * Joins the SDK's parts: the config and storages, sessions, metrics and sending.
 */
public class SDKClient {

    private static SDKClient instance;

    private SDKConfig config;
    private boolean initialized;
    private final EventsQueue eventsQueue = new EventsQueue();

    public static synchronized SDKClient getInstance() {
        if (instance == null) instance = new SDKClient();
        return instance;
    }

    /**
     * Loads the storages and sets up the active user at once; the client counts as initialized,
     * and the queued calls run, once the balancer's config has come.
     */
    public void init(Context context, String applicationKey, String secretKey) {
        // The checker receives the current config, which is null on the first call. A refusal
        // leaves the client unchanged.
        if (!new SDKChecker().isMayStart(context, applicationKey, secretKey, config)) return;
        SDKConfig newConfig = new SDKConfig.Builder(context.getApplicationContext())
                .setApplicationKey(applicationKey).setSecretKey(secretKey).build();
        newConfig.loadStorages();
        // The config becomes visible to other methods only after its storages have loaded.
        config = newConfig;
        config.configureActiveUser();
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(new ElteNixActivityLifecycleCallback());
        SDKRequests.getActiveNode(context, new OnActiveNodeRequest() {
            @Override
            public void OnRequest(NetworkStorage networkStorage) {
                config.setNetworkStorage(networkStorage);
                initialized = true;
                CoreLog.i("ElteNix", "SDK is initialized");
                // runQueue is called before sendStorages, so tasks it runs right away are part of
                // the first send.
                eventsQueue.runQueue();
                sendStorages();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public EventsQueue getEventsQueue() {
        return eventsQueue;
    }

    public String getApplicationKey() {
        return config != null ? config.getApplicationKey() : null;
    }

    public String getSecretKey() {
        return config != null ? config.getSecretKey() : null;
    }

    public Context getContext() {
        return config != null ? config.getContext() : null;
    }

    public UsersStorages getUsersStorages() {
        return config != null ? config.getUsersStorage() : null;
    }

    public NetworkStorage getNetworkStorage() {
        return config != null ? config.getNetworkStorage() : null;
    }

    private int getLevel() {
        return getUsersStorages().getDataStorage().getLevel();
    }

    /**
     * Stores the metric for the active user at the current level; a full package starts sending.
     */
    public void addMetric(Metric metric) {
        // Stored metrics are dropped while tracking is off.
        if (!isTrackingAvailable()) return;
        MetricsStorage metricsStorage = getUsersStorages().getMetricsStorage();
        // Sending starts only after init has completed and the storage has reached the package
        // count. With a count of 10, for example, the tenth stored metric triggers the send;
        // before that, metrics wait.
        if (metricsStorage.addMetric(getLevel(), metric) && initialized
                && metricsStorage.size() >= config.getEventsInPackageCount()) {
            sendStorages();
        }
    }

    public void upSpend(String key, int value) {
        getUsersStorages().getMetricsStorage().upSpend(getLevel(), value, key);
    }

    public void upEarned(String key, int value) {
        getUsersStorages().getMetricsStorage().upEarned(getLevel(), value, key);
    }

    public void upBought(String key, int value) {
        getUsersStorages().getMetricsStorage().upBought(getLevel(), value, key);
    }

    public void setLevel(int level, HashMap<String, Integer> balance, boolean isNew) {
        getUsersStorages().getDataStorage().setLevel(level);
        getUsersStorages().getMetricsStorage().setLevel(level, balance, isNew);
    }

    /**
     * Switches the active user; the old user's profile changes stay with it, and an open session
     * moves over to the new user.
     */
    public void setUserId(String userId) {
        // Profile changes are recorded first, so they stay with the old user.
        addProfileChanges();
        SessionInfo sessionInfo = getUsersStorages().getDataStorage().getSessionInfo();
        boolean isOpened = sessionInfo.isOpenedSession();
        // The session ends at the old user's level. After the switch, startSession reads the new
        // user's level.
        if (isOpened) sessionInfo.endCurrentSession(getLevel());
        getUsersStorages().setActiveUserId(userId);
        if (isOpened) startSession();
    }

    public void startSession() {
        getUsersStorages().getDataStorage().getSessionInfo().startNewSession(getLevel());
    }

    public void endSession() {
        getUsersStorages().getDataStorage().getSessionInfo().endCurrentSession(getLevel());
        // Before init completes, data is only saved; the reply callback sends it later.
        if (initialized) sendStorages();
        else saveStorages();
    }

    public void setTrackingAvailability(boolean trackingAvailability) {
        config.setTrackingAvailability(trackingAvailability);
        saveStorages();
    }

    public boolean isTrackingAvailable() {
        // True while there is no config, so tasks wrapped by ElteNix.track still run before init.
        return config == null || config.isTrackingAvailable();
    }

    public void saveStorages() {
        config.saveStorages();
    }

    /**
     * The active user's changed profile becomes a people metric.
     */
    private void addProfileChanges() {
        PlayerPreferences preferences = getUsersStorages().getDataStorage().getPlayerPreferences();
        if (isTrackingAvailable() && preferences.wasChanged()) {
            // Added straight to the storage, so it skips addMetric's package-count trigger.
            getUsersStorages().getMetricsStorage().addMetric(getLevel(), preferences.generatePeopleMetric());
        }
    }

    /**
     * Sends everything stored, with the profile's changes.
     */
    private void sendStorages() {
        addProfileChanges();
        // Profile changes are added before sending so they go out in the same send, and the
        // storages are saved afterwards.
        config.initiateSending();
        saveStorages();
    }
}
