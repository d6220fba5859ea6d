/*
 * Drives the SDK, the cheat checks, a store purchase and the offerwall through a
 * Robolectric-hosted GameActivity and prints each result. Each asynchronous step is awaited with
 * waitFor, which keeps running the main looper so that posted callbacks can fire. The steps run in
 * order: analytics first, then payment and time checks, then the purchase, the offerwall, and
 * finally the server's report after the activity stops.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.eltenix.cheat.CheatClient;
import com.eltenix.cheat.consts.TimeStatus;
import com.eltenix.core.logic.SDKClient;
import com.lanmenix.RSEngine.GooglePlay.OfferwallManager;
import com.lanmenix.RSEngine.StatisticsManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.EngineStandIn;
import standin.StandInServer;

/**
 * Runs the three parts as a game would, with Robolectric as the host and stand-ins for the
 * servers, the store, the ads, Facebook and the engine, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Polls at most 2000 times with a 5 ms sleep each time, so it waits at least about 10 seconds
     * before giving up. Each pass idles the main looper, because Robolectric runs posted
     * main-thread tasks only when the looper is idled.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a result that arrives on the last
        // pass still counts.
        if (!condition.getAsBoolean()) throw new AssertionError("no answer in time");
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        // The app key and secret registered here are the same ones passed to nativeInit below.
        server.addApp("example-app", "example-secret");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE);
        // The device id set here is the key later looked up in server.reports.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();

        StatisticsManager.nativeInit(1, "player-1", "example-app", "example-secret");
        // SDKClient sets this flag only inside the active-node reply callback, so metrics sent
        // after this line go to an initialized client.
        waitFor(() -> SDKClient.getInstance().isInitialized());
        StatisticsManager.nativeLogD2DCustomEvent2("level_started", "map", "forest");
        StatisticsManager.nativeCurrencyAccrual("gold", 100, 1);
        StatisticsManager.nativeLevelUp(2, "{\"gold\":100}");
        StatisticsManager.nativeSetCustomProperty("rank", 5);
        StatisticsManager.nativeLogD2DCustomEvent("boss_defeated");

        // A fresh RSA key pair signs the receipt with SHA1withRSA. The public key is Base64 of its
        // X.509 encoding, and the signature is Base64 of the raw bytes.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String receipt = "{\"orderId\":\"GPA.0001\",\"productId\":\"gems_pack\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(receipt.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        System.out.println("verifyPayment (signed receipt): " + CheatClient.getInstance().verifyPayment(receipt, signature, publicKey));
        // Only the order id changes here, so the same signature no longer matches the receipt
        // text; both results are printed for comparison.
        System.out.println("verifyPayment (changed receipt): "
                + CheatClient.getInstance().verifyPayment(receipt.replace("0001", "0002"), signature, publicKey));
        // The callback's status lands in an AtomicReference so that the polling loop can see when
        // it has arrived.
        AtomicReference<TimeStatus> time = new AtomicReference<>();
        CheatClient.getInstance().verifyTime(time::set);
        waitFor(() -> time.get() != null);
        System.out.println("verifyTime: " + time.get());

        game.getInAppPurchases().makePurchase("gems_pack");
        // The purchase is expected to start an activity for result. Its intent is then answered
        // with RESULT_CANCELED and no data.
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent store = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(store, Activity.RESULT_CANCELED, null);
        waitFor(() -> !EngineStandIn.told.isEmpty());
        System.out.println("purchase of gems_pack, engine told: " + EngineStandIn.told);
        // Cleared so that the offerwall line prints only the messages sent after this point.
        EngineStandIn.told.clear();

        OfferwallManager.nativeInit("example-ads", "example-ads-secret");
        System.out.println("offerwall ready: " + OfferwallManager.nativeIsHasOfferwall(0));
        OfferwallManager.nativeDoShowOfferwall(0);
        System.out.println("offerwall shown, engine told: " + EngineStandIn.told);

        controller.pause().stop();
        // Stopping the activity is followed by waiting for a report under the device id. Each
        // report's "report" object is keyed by level, and every level's entry is printed.
        waitFor(() -> server.reports.containsKey("example-device"));
        for (JSONObject received : server.reports.get("example-device")) {
            JSONObject levels = received.getJSONObject("report");
            for (Iterator<String> it = levels.keys(); it.hasNext(); ) {
                String level = it.next();
                System.out.println("server report, level " + level + ": " + levels.getJSONObject(level));
            }
        }
        server.stop();
    }
}
