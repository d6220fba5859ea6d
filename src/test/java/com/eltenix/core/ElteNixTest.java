/*
 * Runs the ElteNix facade end to end under Robolectric. Each test gets a StandInServer from the
 * Sdk helpers and starts the SDK against it. It then makes ElteNix or ActivePlayer calls and
 * checks either the SDK's storages, reached through SDKClient, or the JSON the server received. A
 * received request holds a "report" body keyed by level and a "params" object. Tests read metrics
 * by code through Sdk.events: ce custom events, gs sessions, ca accruals, ip purchases, tr
 * tutorial steps, rp payments and pl profile changes.
 */
package com.eltenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.logic.people.ActivePlayer;
import com.eltenix.core.logic.session.SessionData;
import com.eltenix.core.utils.extensions.FacebookCollector;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.log.LogLevel;
import com.facebook.AccessToken;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ElteNixTest {

    /**
     * Id the server files this device's reports under;
     * aChangedDeviceIdGoesWithTheNextReportsAsPrev shows it is the ANDROID_ID in effect before
     * that test swaps it.
     */
    private static final String DEVICE = Sdk.DEVICE;

    /**
     * Returns the "report" body of the index-th request the server stored for a user; its keys are
     * level numbers as strings, so callers read getJSONObject("2") for level 2.
     */
    private static JSONObject report(StandInServer server, String user, int index) throws Exception {
        return server.reports.get(user).get(index).getJSONObject("report");
    }

    @Test
    public void initRefusesAnEmptyKeyAndRunsQueuedCallsOnceTheBalancerAnswers() throws Exception {
        StandInServer server = Sdk.fresh();
        // An empty key stops init before any context is stored, and the refusal is the first line
        // logged under the ElteNix tag.
        ElteNix.init(Sdk.app(), "", Sdk.SECRET);
        assertNull(SDKClient.getInstance().getContext());
        assertTrue(ShadowLog.getLogsForTag("ElteNix").get(0).msg.contains("Application key is null or empty"));

        // Made while the SDK is not initialised, this call is queued rather than dropped and runs
        // only once the balancer has answered Sdk.start, so it is still the first custom event of
        // the first report.
        ElteNix.customEvent("before_init");
        Sdk.start();
        // The balancer's reply has pointed the active node at the server's own base url and set
        // the config version.
        assertEquals(server.url(""), SDKClient.getInstance().getNetworkStorage().getActiveNodeUrl());
        assertEquals("1", SDKClient.getInstance().getNetworkStorage().getConfigVersion());
        Sdk.sendAndWait(DEVICE, 1);
        assertEquals("before_init", ((JSONObject) Sdk.events(DEVICE, "ce").get(0)).getString("name"));
    }

    @Test
    public void sessionsFollowTheActivitiesAndAnOldClosedSessionIsReported() throws Exception {
        Sdk.init();
        DataStorage data = SDKClient.getInstance().getUsersStorages().getDataStorage();
        // setup() drives the activity to resumed, which opens the session whose id is read next.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        long sessionId = data.getSessionId();
        activity.pause().stop();
        assertFalse(data.getSessionInfo().isOpenedSession());
        activity.restart();
        assertEquals("a short gap resumes the session", sessionId, data.getSessionId());

        // Keep the session object so its times can be rewritten after stop() has closed it.
        SessionData session = data.getSessionInfo().getCurrentSessionData();
        activity.stop();
        long now = System.currentTimeMillis() / 1000;
        // Reflection on the private startTime and endTime fields backdates the closed session to
        // run from 100 to 60 seconds ago, in seconds like now; renaming those fields breaks this
        // test. A 60 second gap since the end is enough for restart to open a new session and
        // report the old one.
        for (String[] time : new String[][]{{"startTime", "-100"}, {"endTime", "-60"}}) {
            Field field = SessionData.class.getDeclaredField(time[0]);
            field.setAccessible(true);
            field.setLong(session, now + Long.parseLong(time[1]));
        }
        activity.restart();
        assertNotEquals(sessionId, data.getSessionId());
        // The old session goes out as a gs metric carrying exactly the backdated times.
        Sdk.sendAndWait(DEVICE, 1);
        JSONObject reported = (JSONObject) Sdk.events(DEVICE, "gs").get(0);
        assertEquals(now - 100, reported.getLong("startTime"));
        assertEquals(now - 60, reported.getLong("endTime"));
    }

    @Test
    public void customEventParamsAreCappedByTheBalancer() throws Exception {
        StandInServer server = Sdk.fresh();
        // The balancer's eventParamsCount of 2 limits each custom event to two params, so one of
        // the three below is cut.
        server.config.put("eventParamsCount", 2);
        Sdk.start();
        CustomEventParams params = new CustomEventParams();
        params.putString("item", "sword");
        params.putInteger("price", 30);
        params.putLong("dropped", 1L);
        ElteNix.customEvent("bought", params);
        Sdk.sendAndWait(DEVICE, 1);
        // Params sit under p.t1 of the first entry, grouped by type: the Integer price lands in
        // the double group, and the Long added third is the one missing.
        JSONObject entry = ((JSONObject) Sdk.events(DEVICE, "ce").get(0)).getJSONArray("entries").getJSONObject(0);
        JSONObject sent = entry.getJSONObject("p").getJSONObject("t1");
        assertEquals("sword", sent.getJSONObject("string").getString("item"));
        assertEquals(30, sent.getJSONObject("double").getInt("price"));
        assertFalse(sent.getJSONObject("double").has("dropped"));
    }

    @Test
    public void currencyAccrualCountsEarnedAndBoughtForTheNextLevel() throws Exception {
        StandInServer server = Sdk.init();
        ElteNix.currencyAccrual("gold", 5, AccrualType.Earned);
        ElteNix.currencyAccrual("gems", 2, AccrualType.Purchased);
        ElteNix.levelUp(2, new HashMap<String, Integer>());
        // Gives level 2 a metric; a storage writes only levels holding metrics, so without it
        // level 2 would be absent from the report.
        ElteNix.customEvent("at_level_2");
        Sdk.sendAndWait(DEVICE, 1);
        assertEquals(2, Sdk.events(DEVICE, "ca").size());
        // Accruals made before levelUp(2) are counted under key "2", the level being reached;
        // Earned fills earned and Purchased fills bought.
        JSONObject level2 = report(server, DEVICE, 0).getJSONObject("2");
        assertEquals(5, level2.getJSONObject("earned").getInt("gold"));
        assertEquals(2, level2.getJSONObject("bought").getInt("gems"));
    }

    @Test
    public void virtualPurchaseIsReportedAndCountedAsSpent() throws Exception {
        StandInServer server = Sdk.init();
        ElteNix.inAppPurchase("sword", "weapon", 1, 50, "gold");
        // A null balance is accepted for a level up.
        ElteNix.levelUp(2, null);
        ElteNix.customEvent("at_level_2");
        Sdk.sendAndWait(DEVICE, 1);
        JSONObject purchase = (JSONObject) Sdk.events(DEVICE, "ip").get(0);
        assertEquals("sword", purchase.getString("name"));
        assertEquals(50, purchase.getInt("price"));
        // The virtual purchase's price is also added to the spent counter of the level being
        // reached: 50 gold under key "2".
        assertEquals(50, report(server, DEVICE, 0).getJSONObject("2").getJSONObject("spent").getInt("gold"));
    }

    @Test
    public void levelUpReportsTheNewLevelsData() throws Exception {
        StandInServer server = Sdk.init();
        // Starting from level 3 makes 4 the level whose entry gets the timestamp, session id and
        // balance.
        ElteNix.setCurrentLevel(3);
        HashMap<String, Integer> balance = new HashMap<>();
        balance.put("gold", 120);
        ElteNix.levelUp(4, balance);
        ElteNix.customEvent("at_level_4");
        // Read before sending, so the check below compares against the session that was open when
        // the level was gained.
        long sessionId = SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId();
        Sdk.sendAndWait(DEVICE, 1);
        JSONObject level4 = report(server, DEVICE, 0).getJSONObject("4");
        assertTrue(level4.getLong("timestamp") > 0);
        assertEquals(sessionId, level4.getLong("sessionId"));
        assertEquals(120, level4.getJSONObject("balance").getInt("gold"));
        assertEquals(4, SDKClient.getInstance().getUsersStorages().getDataStorage().getLevel());
    }

    @Test
    public void tutorialStepIsReported() throws Exception {
        Sdk.init();
        ElteNix.tutorialCompleted(3);
        Sdk.sendAndWait(DEVICE, 1);
        assertEquals(3, ((JSONObject) Sdk.events(DEVICE, "tr").get(0)).getInt("step"));
    }

    @Test
    public void realPaymentIsReported() throws Exception {
        Sdk.init();
        ElteNix.realPayment("order-1", 0.99f, "gems_pack", "USD");
        Sdk.sendAndWait(DEVICE, 1);
        JSONObject payment = (JSONObject) Sdk.events(DEVICE, "rp").get(0);
        assertEquals("order-1", payment.getString("transactionId"));
        assertEquals("gems_pack", payment.getString("productId"));
        // The float 0.99f widens to a double that is not exactly 0.99, hence the 0.001 tolerance.
        assertEquals(0.99, payment.getDouble("price"), 0.001);
    }

    @Test
    public void aChangedDeviceIdGoesWithTheNextReportsAsPrev() throws Exception {
        Sdk.init();
        // A new server, a new ANDROID_ID and a second start model a device whose id changed; the
        // first report filed under the new id names the old one in params.prev.
        Sdk.fresh();
        Settings.Secure.putString(Sdk.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        Sdk.start();
        ElteNix.customEvent("after_change");
        assertEquals(DEVICE, Sdk.sendAndWait("device-2", 1).get(0).getJSONObject("params").getString("prev"));
    }

    @Test
    public void profileChangesAreReportedAsThePeopleMetric() throws Exception {
        StandInServer server = Sdk.fresh();
        // Profile keys listed in excludeProfileKeys are kept out of reported changes.
        server.config.put("excludeProfileKeys", new JSONArray().put("hidden"));
        Sdk.start();
        ActivePlayer player = ElteNix.getActivePlayer();
        // These calls build one pl change. An unset value or a null set reports as the marker
        // string, and increments add up, 5 + 2 = 7. Union skips items already appended, and append
        // extends an earlier union. Setting age to a text value is not stored at all.
        player.setUserData("name", "Ann");
        player.setUserData("age", "old");
        player.setUserData("hidden", 1);
        player.increment("coins", 5);
        player.increment("coins", 2);
        player.append("items", "sword");
        player.union("items", Arrays.asList("sword", "shield"));
        player.setUserData("cheater", true);
        player.unset("name");
        player.setUserData("nick", "A");
        player.setUserData("nick", null);
        player.union("tags", Arrays.asList("a"));
        player.append("tags", "b");
        assertEquals(7, player.get("coins"));
        assertNull(player.get("age"));
        Sdk.sendAndWait(DEVICE, 1);
        JSONObject change = (JSONObject) Sdk.events(DEVICE, "pl").get(0);
        assertEquals("[eltenix_null]", change.getString("name"));
        assertEquals(7, change.getInt("coins"));
        assertEquals("[\"sword\",\"shield\"]", change.getJSONArray("items").toString());
        assertEquals("[eltenix_null]", change.getString("nick"));
        assertEquals("[\"a\",\"b\"]", change.getJSONArray("tags").toString());
        assertFalse(change.has("age") || change.has("hidden"));

        // clear() drops ordinary keys but cheater survives it; the changes that follow are a null
        // entry and then one holding only cheater.
        player.clear();
        assertNull(player.get("coins"));
        assertEquals(true, player.get("cheater"));
        Sdk.sendAndWait(DEVICE, 2);
        List<Object> changes = Sdk.events(DEVICE, "pl");
        assertEquals(JSONObject.NULL, changes.get(1));
        assertEquals("{\"cheater\":true}", changes.get(2).toString());
    }

    @Test
    public void eachUserKeepsItsOwnStoragesAndReportsCarryCustomIds() throws Exception {
        StandInServer server = Sdk.fresh();
        // With useCustomUDID, calling setUserId gives the named user its own storages beside the
        // guest's, so two users are counted.
        server.config.put("useCustomUDID", true);
        Sdk.start();
        ElteNix.customEvent("as_guest");
        ElteNix.setUserId("alice");
        ElteNix.customEvent("as_alice");
        assertEquals(2, SDKClient.getInstance().getUsersStorages().getUsersCount());
        // Both reports are filed under the custom id; every event is sent, but the first report
        // never mixes the guest's event with the named user's.
        List<JSONObject> reports = Sdk.sendAndWait("alice", 2);
        String sent = reports.get(0).toString() + reports.get(1);
        assertTrue(sent.contains("as_guest") && sent.contains("as_alice"));
        assertFalse(reports.get(0).getJSONObject("report").toString().contains("as_alice")
                && reports.get(0).getJSONObject("report").toString().contains("as_guest"));
        assertEquals("", reports.get(1).getJSONObject("params").getString("pcuid"));
    }

    @Test
    public void fullPackagesAreSentAndFailedReportsGoFirstNextTime() throws Exception {
        StandInServer server = Sdk.fresh();
        // With countForRequest 2, two recorded events are enough to send a report without
        // sendAndWait.
        server.config.put("countForRequest", 2);
        Sdk.start();
        ElteNix.customEvent("a");
        ElteNix.customEvent("b");
        Sdk.idleUntil(() -> server.reports.containsKey(DEVICE));

        // While the server refuses, the report with c and d fails and is kept in the private
        // failedStorages list, read here by reflection.
        server.refuseReports = true;
        ElteNix.customEvent("c");
        ElteNix.customEvent("d");
        Field failed = UsersStorages.class.getDeclaredField("failedStorages");
        failed.setAccessible(true);
        Sdk.idleUntil(() -> {
            try {
                return ((List<?>) failed.get(SDKClient.getInstance().getUsersStorages())).size() == 1;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        server.refuseReports = false;
        ElteNix.customEvent("e");
        // Once reports are accepted again, the kept report with c goes out before the new one with
        // e; index 0 is the earlier report with a and b.
        List<JSONObject> reports = Sdk.sendAndWait(DEVICE, 3);
        assertTrue(reports.get(1).toString().contains("\"c\""));
        assertTrue(reports.get(2).toString().contains("\"e\""));
    }

    @Test
    public void logLevelFiltersTheSdkLog() throws Exception {
        CoreLog.setLogLevel(LogLevel.Info);
        CoreLog.i("ElteNixLevel", "shown");
        CoreLog.d("ElteNixLevel", "hidden");
        // Set through ElteNix.setLogLevel, Assert filters out e() too, so only the Info line
        // reaches the log.
        ElteNix.setLogLevel(LogLevel.Assert);
        CoreLog.e("ElteNixLevel", "hidden too");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ElteNixLevel");
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
    }

    @Test
    public void trackingOffStopsRecordingUntilTurnedOn() throws Exception {
        Sdk.init();
        ElteNix.setTrackingAvailability(false);
        ElteNix.customEvent("untracked");
        assertFalse(ElteNix.isTrackingAvailable());
        ElteNix.setTrackingAvailability(true);
        ElteNix.customEvent("tracked");
        Sdk.sendAndWait(DEVICE, 1);
        // contains("tracked") also matches "untracked", so the second check is what shows the
        // event made while tracking was off was never recorded.
        String sent = Sdk.events(DEVICE, "ce").toString();
        assertTrue(sent.contains("tracked") && !sent.contains("untracked"));
    }

    @Test
    public void facebookProfileOfTheLoggedInUserReachesTheCallback() throws Exception {
        StandInServer server = Sdk.init();
        // The server answers Graph profile requests for this token. With it set as the current
        // token, the collector fetches the profile asynchronously, so the test idles until the
        // callback has run.
        server.addGraphUser("token-42", new JSONObject().put("id", "42").put("name", "Ann"));
        AccessToken.setCurrentAccessToken(new AccessToken("token-42", "42"));
        AtomicReference<JSONObject> profile = new AtomicReference<>();
        FacebookCollector.getInstanse().tryToCollectInfo(profile::set);
        Sdk.idleUntil(() -> profile.get() != null);
        assertEquals("Ann", profile.get().getString("name"));
        // Resets the static current token so later tests do not see a logged-in user.
        AccessToken.setCurrentAccessToken(null);
    }
}
