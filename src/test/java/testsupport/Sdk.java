/*
 * Sets up each Robolectric test against a StandInServer and waits on its results. fresh() nulls
 * the static singletons of SDKClient, TimeManager and CheatClient by reflection, replaces the
 * server with one that knows APP_KEY and SECRET, grants INTERNET and fixes ANDROID_ID. init() adds
 * start(), which calls ElteNix.init and idles until SDKClient is initialized. The static server is
 * set only by fresh(), so fresh() or init() must come before any helper that reads it.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.eltenix.cheat.CheatClient;
import com.eltenix.cheat.utils.TimeManager;
import com.eltenix.core.ElteNix;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.log.LogLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The host's part in tests: a fresh stand-in server and SDK, the app's permissions, the main looper.
 */
public final class Sdk {
    public static final String APP_KEY = "app-key";
    public static final String SECRET = "app-secret";
    public static final String DEVICE = "device-1";
    /**
     * Shared by all helpers below; null until fresh() runs, and replaced on each later call.
     */
    private static StandInServer server;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the singletons that an earlier test in this JVM left, and starts a new server. */
    public static StandInServer fresh() throws Exception {
        // Each pair is a class and the name of its static field; nulling it drops the object an
        // earlier test in this JVM created, since static state outlives a single test.
        for (Object[] singleton : new Object[][]{{SDKClient.class, "instance"}, {TimeManager.class, "instance"}, {CheatClient.class, "Instance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        CoreLog.setLogLevel(LogLevel.Info);
        // The earlier server is stopped first; the new one's constructor points the SDK's address
        // properties at itself.
        if (server != null) server.stop();
        server = new StandInServer();
        server.addApp(APP_KEY, SECRET);
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return server;
    }

    /** A fresh server and ElteNix, initialized against it. */
    public static StandInServer init() throws Exception {
        StandInServer standIn = fresh();
        start();
        return standIn;
    }

    public static void start() {
        ElteNix.init(app(), APP_KEY, SECRET);
        idleUntil(() -> SDKClient.getInstance().isInitialized());
    }

    public static void idleUntil(BooleanSupplier condition) {
        // Ten-second deadline; the failure message carries the reports received so far, to show
        // what did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; reports: " + server.reports);
            // Runs what is posted to the main looper, then sleeps 5 ms so the server's threads get
            // time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app goes to the background: the session ends and what is stored is sent. */
    public static List<JSONObject> sendAndWait(String user, int reports) {
        SDKClient.getInstance().endSession();
        // Counts every report for this user since fresh(), not only those sent after endSession;
        // the list returned is the server's own, so later reports still land in it.
        idleUntil(() -> server.reports.containsKey(user) && server.reports.get(user).size() >= reports);
        return server.reports.get(user);
    }

    /** Every entry of the metric code in the user's reports, over all levels. */
    public static List<Object> events(String user, String code) throws Exception {
        List<Object> found = new ArrayList<>();
        for (JSONObject received : server.reports.getOrDefault(user, new ArrayList<>())) {
            JSONObject levels = received.getJSONObject("report");
            // Each key of the body is a level: for {"1":{"events":{"buy":[a]}},"2":{}} this adds
            // a, and level 2 is skipped because it has no events.
            for (Iterator<String> it = levels.keys(); it.hasNext(); ) {
                JSONObject events = levels.getJSONObject(it.next()).optJSONObject("events");
                JSONArray entries = events == null ? null : events.optJSONArray(code);
                for (int i = 0; entries != null && i < entries.length(); i++) found.add(entries.get(i));
            }
        }
        return found;
    }
}
