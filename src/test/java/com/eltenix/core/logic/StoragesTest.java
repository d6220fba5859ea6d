/*
 * Tests the storage layer directly. It covers how MetricsStorage files counters and metrics per
 * level and how aggregated metrics merge their entries. It also checks how NetworkStorage chooses
 * between its saved config and the balancer's reply, and how an old single-user save moves into
 * UsersStorages. The last two tests write files before Sdk.start so the SDK reads them as it
 * starts.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.utils.IOUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class StoragesTest {

    /**
     * Builds a map from alternating key and value arguments; keys must be Strings and the count
     * even, or the cast or pairs[i + 1] throws.
     */
    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> result = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    @Test
    public void metricsStorageKeepsCountersForTheNextLevelAndWritesOnlyLevelsWithMetrics() throws Exception {
        Sdk.init();
        // A storage created at level 5 with nothing recorded writes an empty object.
        MetricsStorage storage = new MetricsStorage(5);
        assertEquals("{}", storage.toJSON().toString());

        // Earnings recorded at level 5 are held for the next level and show under 6 once
        // setLevel(6) is called, next to its balance.
        storage.upEarned(5, 3, "gold");
        HashMap<String, Integer> balance = new HashMap<>();
        balance.put("gold", 10);
        storage.setLevel(6, balance, true);
        storage.addMetric(6, new CustomEvent("a", null));
        storage.addMetric(6, new CustomEvent("b", null));
        // Level 8 is created by a metric alone, so it gets no timestamp; 6 and 8 are the only
        // levels written, since 5 holds no metric.
        storage.addMetric(8, new Metric("Tutorial", "tr"));
        storage.upSpend(6, 4, "gems");
        JSONObject json = storage.toJSON();
        assertEquals(2, json.length());
        JSONObject level6 = json.getJSONObject("6");
        assertEquals(3, level6.getJSONObject("earned").getInt("gold"));
        assertEquals(10, level6.getJSONObject("balance").getInt("gold"));
        assertEquals(2, level6.getJSONObject("events").getJSONArray("ce").length());
        assertFalse("a level seen first through a metric is not new", json.getJSONObject("8").has("timestamp"));

        MetricsStorage next = new MetricsStorage(6);
        // Copying end-of-level resources brings over the gems spent at level 6 but adds no metric,
        // so size() stays 0; they surface under 7 after setLevel(7) and a metric.
        next.copyEndLevelResources(6, storage);
        assertEquals(0, next.size());
        next.setLevel(7, null, true);
        next.addMetric(7, new Metric("Tutorial", "tr"));
        assertEquals(4, next.toJSON().getJSONObject("7").getJSONObject("spent").getInt("gems"));
    }

    @Test
    public void aggregatedMetricsMergeByCode() throws Exception {
        Sdk.init();
        CurrencyAccrualMetric accruals = new CurrencyAccrualMetric(5, "gold");
        // Of the accruals 5, 5, 7 and 1, the two 5-gold ones merge into one entry with amount 10
        // and count 2, leaving size() at 3.
        accruals.addEntry(new CurrencyAccrualMetric(5, "gold"));
        accruals.addEntry(new CurrencyAccrualMetric(7, "gold"));
        accruals.addEntry(new CurrencyAccrualMetric(1, "gems"));
        assertEquals(3, accruals.size());
        String sent = accruals.toJSON().toString();
        assertTrue(sent, sent.contains("\"amount\":10,") && sent.contains("\"count\":2"));

        CustomEvent events = new CustomEvent("a", null);
        // size() counts all three events while entries holds two, one per name, and the record
        // parameter added afterwards appears three times in the JSON.
        events.addEntry(new CustomEvent("a", null));
        events.addEntry(new CustomEvent("b", null));
        events.addRecordParameter("inProgress", "x");
        assertEquals(3, events.size());
        assertEquals(2, events.toJSON().getJSONArray("entries").length());
        assertEquals(3, events.toJSON().toString().split("inProgress").length - 1);

        PeopleMetric people = new PeopleMetric(map("a", 1));
        // A following people change merges into the last entry, later values winning; a null
        // change cannot merge, so the change after it starts a new entry.
        people.addEntry(new PeopleMetric(map("a", 2, "b", 1)));
        assertEquals(1, people.size());
        people.addEntry(new PeopleMetric(null));
        people.addEntry(new PeopleMetric(map("c", 3)));
        assertEquals("[{\"a\":2,\"b\":1},null,{\"c\":3}]", people.toJSON().getJSONArray("entries").toString());
    }

    @Test
    public void balancerResultCodesChooseTheConfig() throws Exception {
        // Each row holds a balancer reply, then the expected config version, whether tr may be
        // sent and the send count; the saved config has version 7 and excludes tr. Result 0 keeps
        // the saved version and exclusion, 1 and -1 take both from the reply, and 2 clears both.
        // An empty reply leaves no version, no node and the default count of 10.
        Object[][] cases = {
                {"{\"result\":0,\"countForRequest\":5}", "7", false, 5},
                {"{\"result\":1,\"countForRequest\":3,\"configVersion\":\"8\"}", "8", true, 3},
                {"{\"result\":2,\"countForRequest\":4}", null, true, 4},
                {"{\"result\":-1,\"countForRequest\":6,\"configVersion\":\"9\",\"excludeMetrics\":[\"tr\"]}", "9", false, 6},
                {"", null, true, 10}};
        for (Object[] each : cases) {
            StandInServer server = Sdk.fresh();
            JSONObject saved = new JSONObject().put("configVersion", "7").put("excludeMetrics", new JSONArray().put("tr"));
            // Saved before each start, so every case begins from the same stored config.
            IOUtils.saveStorage(Sdk.app(), new NetworkStorage(saved), NetworkStorage.NAME, true);
            String reply = (String) each[0];
            // A non-empty reply gets a worker field naming the server, and that field becomes the
            // active node url.
            server.configReply = reply.isEmpty() ? reply : new JSONObject(reply).put("worker", server.url("")).toString();
            Sdk.start();
            NetworkStorage config = SDKClient.getInstance().getNetworkStorage();
            assertEquals(reply, each[1], config.getConfigVersion());
            assertEquals(reply, each[2], config.maySendMetric(new Metric("Tutorial", "tr")));
            assertEquals(reply, each[3], config.getSendCount());
            assertEquals(reply, reply.isEmpty() ? "" : server.url(""), config.getActiveNodeUrl());
        }
    }

    @Test
    public void anOldSingleUserStorageIsMigratedOnce() throws Exception {
        Sdk.fresh();
        // An old user storage and metrics storage are saved under the single-user names, which
        // start folds into UsersStorages and then deletes.
        DataStorage old = new DataStorage("old-user");
        old.setLevel(3);
        IOUtils.saveStorage(Sdk.app(), old, DataStorage.NAME, true);
        IOUtils.saveStorage(Sdk.app(), new MetricsStorage(), MetricsStorage.NAME, true);
        Sdk.start();
        UsersStorages users = SDKClient.getInstance().getUsersStorages();
        assertEquals("old-user", users.getActiveUserId());
        assertEquals(3, users.getDataStorage().getLevel());
        assertEquals("old-user", users.getMetricsStorage().getUserId());
        assertFalse(IOUtils.isStorageExist(Sdk.app(), DataStorage.NAME));
        assertFalse(IOUtils.isStorageExist(Sdk.app(), MetricsStorage.NAME));
        assertNull(users.getPrevDeviceId());
    }
}
