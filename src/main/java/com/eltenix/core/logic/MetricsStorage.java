/*
 * Holds pending metrics grouped by game level, with each level's UserMetrics owning its LevelData
 * and its stored metrics. setLevel makes sure entries exist for the current level and the next
 * one, and the up methods write resource counters into the next level's entry. toJSON turns the
 * storage into one object keyed by level, holding the level data and the events grouped by metric
 * code; SDKRequests posts that object to the server. The class also carries the user ids sent with
 * it and can take over the people metrics of another storage.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.security.DTDEncoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStorage implements Serializable {
    private static final long serialVersionUID = 5L;
    public static final String NAME = "MetricsStorage";

    /**
     * Keys are String.valueOf of the level number, so level 3 is stored under "3".
     */
    private HashMap<String, UserMetrics> userMetrics;
    private String userId;
    private String prevUserId;

    public MetricsStorage() {
        userMetrics = new HashMap<String, UserMetrics>();
        // Every storage therefore starts with entries for levels "1" and "2".
        setLevel(1, null, false);
    }

    public MetricsStorage(int level) {
        this();
        // Runs after this(), so levels 1 and 2 exist as well. For example, level 5 gives entries
        // 1, 2, 5 and 6.
        setLevel(level, null, false);
    }

    /*
     * Checks whether any level holds a metric with the given code
     */
    boolean isMetricExist(String code) {
        for (Map.Entry<String, UserMetrics> um : userMetrics.entrySet()) {
            if (um.getValue().isMetricExist(code)) {//Если эвент найден возвращаем тру
                return true;
            }
        }
        return false;
    }

    synchronized boolean addMetric(final int userLevel, final Metric metric) {
        return addMetric(userLevel, metric, null);
    }

    /**
     * Each in-progress funnel name is encoded and attached as the "inProgress" parameter, as a
     * record parameter on aggregated metrics. The metric is then stored under its level, creating
     * that level's entry on demand, only when a network storage exists and allows the metric.
     * Otherwise nothing is stored and false is returned.
     */
    synchronized boolean addMetric(final int userLevel, final Metric metric, ArrayList<String> inProgressMetrics) {
        boolean result = false;
        if (metric != null) {
            // A null or empty funnel list adds no parameter.
            if (inProgressMetrics != null && inProgressMetrics.size() > 0) {
                ArrayList<String> funnels = new ArrayList<String>();
                for (String funnel : inProgressMetrics) {
                    funnels.add(DTDEncoder.encode(funnel, "UTF-8"));
                }
                if (metric instanceof AggregatedMetric) {
                    ((AggregatedMetric) metric).addRecordParameter("inProgress", funnels);
                } else {
                    metric.addParameter("inProgress", funnels);
                }
            }
            NetworkStorage ns = SDKClient.getInstance().getNetworkStorage();
            if (ns != null && ns.maySendMetric(metric)) {
                if (userMetrics.get(String.valueOf(userLevel)) == null) {
                    userMetrics.put(String.valueOf(userLevel), new UserMetrics(userLevel, false, null));
                }
                result = userMetrics.get(String.valueOf(userLevel)).addMetric(metric);
                boolean isCE = metric instanceof CustomEvent;
                if (result)
                    CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() + (isCE ? " '" + ((CustomEvent) metric).getEventName() + "'" : ""));
                else
                    CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");
            }
        }

        return result;
    }

    /**
     * Only levels holding at least one metric are written, so a level with counters but no events
     * is left out. Simple metrics are appended to an array under their code. An aggregated metric
     * contributes its "entries" only when no simple metric already used the same code. An
     * exception is logged and the JSON built so far is returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, UserMetrics> um : userMetrics.entrySet()) {
                LevelData ld = um.getValue().getLevelData();
                ArrayList<Metric> simpleMetrics = um.getValue().getSimpleMetrics();
                HashMap<String, AggregatedMetric> aggm = um.getValue().getAggregatedMetrics();

                if (um.getValue().getMetricsSize() != 0) {

                    JSONObject lo = new JSONObject();
                    putLevelData(lo, ld);
                    JSONObject events = new JSONObject();

                    if (simpleMetrics.size() > 0) {
                        for (Metric simpleMetric : simpleMetrics) {
                            if (!events.has(simpleMetric.getMetricCode()))
                                events.put(simpleMetric.getMetricCode(), new JSONArray());
                            events.getJSONArray(simpleMetric.getMetricCode()).put(simpleMetric.toJSON());
                        }
                    }
                    if (aggm.size() > 0) {
                        for (Map.Entry<String, AggregatedMetric> aggmEntry : aggm.entrySet()) {
                            AggregatedMetric value = aggmEntry.getValue();
                            // If a simple metric already created this code's array, these
                            // aggregated entries are skipped rather than merged.
                            if (!events.has(value.getMetricCode()))
                                events.put(value.getMetricCode(), value.toJSON().get("entries"));
                        }
                    }
                    if (events.length() > 0) {
                        lo.put("events", events);
                    }
                    if (lo.length() > 0) {
                        json.put(String.valueOf(um.getKey()), lo);
                    }
                }
            }
        } catch (Exception e) {
            CoreLog.e("MetricsStorage", "", e);
        }
        return json;
    }

    /**
     * Nothing is written unless the timestamp is nonzero. A zero session id is left out, and each
     * non-empty map is written as an object with encoded keys.
     */
    private void putLevelData(JSONObject jld, LevelData ld) throws Exception {
        if (ld.getTimestamp() != 0) {
            jld.put("timestamp", ld.getTimestamp());

            if (ld.getSessionId() != 0) {
                jld.put("sessionId", ld.getSessionId());
            }

            //balance
            if (ld.getBalance().size() > 0) {
                JSONObject bjson = new JSONObject();
                HashMap<String, Integer> balance = ld.getBalance();
                for (Map.Entry<String, Integer> entry : balance.entrySet()) {
                    bjson.put(DTDEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                jld.put("balance", bjson);
            }
            //earned
            if (ld.getEarned().size() > 0) {
                JSONObject bjson = new JSONObject();
                HashMap<String, Integer> earned = ld.getEarned();
                for (Map.Entry<String, Integer> entry : earned.entrySet()) {
                    bjson.put(DTDEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                jld.put("earned", bjson);
            }
            //spent
            if (ld.getSpent().size() > 0) {
                JSONObject bjson = new JSONObject();
                HashMap<String, Integer> spent = ld.getSpent();
                for (Map.Entry<String, Integer> entry : spent.entrySet()) {
                    bjson.put(DTDEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                jld.put("spent", bjson);
            }
            //bought
            if (ld.getBought().size() > 0) {
                JSONObject bjson = new JSONObject();
                HashMap<String, Integer> bought = ld.getBought();
                for (Map.Entry<String, Integer> entry : bought.entrySet()) {
                    bjson.put(DTDEncoder.encode(entry.getKey(), "UTF-8"), entry.getValue());
                }
                jld.put("bought", bjson);
            }
        }
    }

    /**
     * Sums the metric counts of every level. On an exception it logs it and returns the partial
     * sum.
     */
    public synchronized int size() {
        int size = 0;
        try {
            for (Map.Entry<String, UserMetrics> um : userMetrics.entrySet()) {
                size += um.getValue().getMetricsSize();
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
        return size;
    }

    /**
     * For level 3, this creates or updates entry "3" and ensures entry "4" exists, so the up
     * methods for level 3 have a target. On an existing entry, setNew only takes effect the first
     * time, and a null balance leaves the old balance in place.
     */
    public void setLevel(int level, HashMap<String, Integer> balance, boolean calledFromSetLevel) {
        String currentLevel = String.valueOf(level);
        String nextLevel = String.valueOf(level + 1);
        if (!userMetrics.containsKey(currentLevel)) {
            userMetrics.put(currentLevel, new UserMetrics(level, calledFromSetLevel, balance));
        } else {
            userMetrics.get(currentLevel).getLevelData().setNew(calledFromSetLevel);
            userMetrics.get(currentLevel).getLevelData().setBalance(balance);
        }
        if (!userMetrics.containsKey(nextLevel)) {
            userMetrics.put(nextLevel, new UserMetrics(level + 1, false, null));
        }
    }

    /**
     * The counter goes to the entry for currentLevel + 1, which must already exist;
     * setLevel(currentLevel, ...) makes sure it does.
     */
    void upSpend(int currentLevel, int val, String key) {
        String nextLevel = String.valueOf(currentLevel + 1);
        userMetrics.get(nextLevel).upSpend(key, val);
    }

    void upEarned(int currentLevel, int val, String key) {
        String nextLevel = String.valueOf(currentLevel + 1);
        userMetrics.get(nextLevel).upEarned(key, val);
    }

    void upBought(int currentLevel, int val, String key) {
        String nextLevel = String.valueOf(currentLevel + 1);
        userMetrics.get(nextLevel).upBought(key, val);
    }

    /**
     * Copies clones of the given storage's levels whose level number is above level, replacing
     * entries with the same key. With level 2 and source levels 1, 2 and 3, only level 3 is
     * copied.
     */
    void copyEndLevelResources(int level, MetricsStorage mStoreForClone) {
        for (Map.Entry<String, UserMetrics> cur : mStoreForClone.userMetrics.entrySet()) {
            int currLvl = cur.getValue().getLevelData().getLevel();
			/*
			 * Берем только уровни выше указанного
			 */
            if (currLvl > level) {
                UserMetrics uM = cur.getValue().createUserMetricsForClone();
                userMetrics.put(cur.getKey(), uM);
            }
        }
    }

    public String toString() {
        return "MetricsStorage{" +
                "userMetrics=" + userMetrics +
                '}';
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    /*
     * Moves the people metrics of the given storage into this one, level by level
     */
    public void absorbPeopleData(MetricsStorage absorbedMetrics) {
        // Returns at once when no level of the other storage holds a "pl" metric.
        if (!absorbedMetrics.isMetricExist("pl"))
            return;
        // The other storage loses each "pl" metric it had. Each one goes to the same level key
        // here, creating the entry if needed. It is added as is when that level has no "pl" yet,
        // and merged through addEntry otherwise.
        for (Map.Entry<String, UserMetrics> absorptiveMetricEntry : absorbedMetrics.userMetrics.entrySet()) {
            String level = absorptiveMetricEntry.getKey();
            UserMetrics value = absorptiveMetricEntry.getValue();
            PeopleMetric absorbedPeopleMetric = (PeopleMetric) value.getAggregatedMetrics().get("pl");
            if (absorbedPeopleMetric != null) {
                value.getAggregatedMetrics().remove("pl");
                UserMetrics leveledMetrics = userMetrics.get(level);
                if (leveledMetrics == null) {
                    leveledMetrics = new UserMetrics(value.getLevelData().getLevel(), false, null);
                    userMetrics.put(level, leveledMetrics);
                }
                if (!leveledMetrics.getAggregatedMetrics().containsKey("pl")) {
                    leveledMetrics.addMetric(absorbedPeopleMetric);
                } else {
                    PeopleMetric peopleMetric = (PeopleMetric) leveledMetrics.getAggregatedMetrics().get("pl");
                    peopleMetric.addEntry(absorbedPeopleMetric);
                }
            }
        }
    }

    /**
     * Empties the resource maps of every level but keeps the stored metrics.
     */
    void clearLevelsData() {
        for (UserMetrics value : userMetrics.values()) {
            value.clearLevelResources();
        }
    }
}
