/*
 * Drives example.GameActivity under Robolectric through its Java bridges: StatisticsManager to
 * ElteNix and Facebook events, GooglePlayInAppPurchase to the store, OfferwallManager to the ad
 * SDK, and ShareFacebookObject's login and request queue. Messages to the engine land in
 * EngineStandIn.told, while AppSerenity.CALLS and AppEventsLogger.LOGGED record calls into those
 * libraries. These lists are static, so launch clears them before each test, sets up a new server
 * and builds a fresh activity. told() waits for engine messages, and answer() returns a result to
 * the activity the game started.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.SkuDetails;
import com.appserenity.AppSerenity;
import com.appserenity.ads.interstitial.AdInterstitial;
import com.appserenity.ads.rwvideo.AdRewardedVideo;
import com.eltenix.core.logic.SDKClient;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.lanmenix.RSEngine.GooglePlay.GooglePlayInAppPurchase;
import com.lanmenix.RSEngine.GooglePlay.GooglePlayResourceWizard;
import com.lanmenix.RSEngine.GooglePlay.OfferwallManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import example.GameActivity;
import standin.EngineStandIn;
import standin.StandInServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private StandInServer server;

    @Before
    public void launch() throws Exception {
        server = Sdk.fresh();
        EngineStandIn.told.clear();
        AppSerenity.CALLS.clear();
        AppEventsLogger.LOGGED.clear();
        IabHelper.setStoreAvailable(true);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
    }

    /** The store's or the login's activity answers. */
    private void answer(int resultCode, Intent data) {
        // Takes the next activity started for a result, delivers the given result and runs the
        // main looper, so the game's callback has finished on return.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(started, resultCode, data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void told(String... expected) {
        // Waits until at least as many messages as expected have arrived, then requires exactly
        // those in order and clears them for the next check.
        Sdk.idleUntil(() -> EngineStandIn.told.size() >= expected.length);
        assertEquals(Arrays.asList(expected), new ArrayList<>(EngineStandIn.told));
        EngineStandIn.told.clear();
    }

    @Test
    public void gameActivityMakesItsPartsAndFeedsThemItsEvents() {
        // shared() hands out this running activity.
        assertSame(game, MainActivityBase.shared());
        assertNotNull(game.getStatisticManager());
        assertTrue(game.getResourceWizard() instanceof GooglePlayResourceWizard);
        assertTrue(game.getInAppPurchases() instanceof GooglePlayInAppPurchase);
        assertNotNull(game.getOfferwallManager());

        // A purchase starts the store's activity; cancelling it tells the engine the purchase was
        // cancelled.
        game.getInAppPurchases().makePurchase("sword");
        Sdk.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        answer(Activity.RESULT_CANCELED, null);
        told("cancelled sword");
        controller.pause().stop().destroy();
    }

    @Test
    public void statisticsBridgeReachesElteNixAndFacebook() throws Exception {
        // A send count of 100 keeps reports from going out before sendAndWait, so everything below
        // is read from one report.
        server.config.put("countForRequest", 100);
        StatisticsManager.nativeInit(1, "player-1", Sdk.APP_KEY, Sdk.SECRET);
        // nativeInit finishes asynchronously, so bridge calls start only once the client reports
        // itself initialised.
        Sdk.idleUntil(() -> SDKClient.getInstance().isInitialized());
        StatisticsManager.nativeResExchange("sword", 1, "gold", 50, "weapons");
        StatisticsManager.nativeCurrencyAccrual("gold", 10, 1);
        StatisticsManager.nativeCurrencyAccrual("gems", 5, 2);
        StatisticsManager.nativeSetCustomProperty("rank", 3);
        StatisticsManager.nativeLogSpendHardEvent("gems", 2, "shop");
        StatisticsManager.nativeLogEvent("shop_opened", "{\"tab\":\"weapons\",\"slot\":2}");
        StatisticsManager.nativeLogTutorialStartEvent();
        StatisticsManager.nativeLogTutorialStepEvent(1);
        StatisticsManager.nativeLogTutorialCompleteEvent();
        // Of these two payments, the one with is_sandbox "1" is logged to Facebook but not
        // reported to ElteNix, leaving one rp metric.
        StatisticsManager.nativeLogPaymentEvent("{\"is_sandbox\":\"0\",\"price\":\"0.99\",\"token\":\"order-1\",\"key\":\"gems\"}");
        StatisticsManager.nativeLogPaymentEvent("{\"is_sandbox\":\"1\",\"price\":\"1.99\",\"token\":\"order-2\",\"key\":\"gems\"}");
        StatisticsManager.nativeLogD2DCustomEvent("d2d");
        StatisticsManager.nativeLogD2DCustomEvent2("d2d_param", "where", "map");
        StatisticsManager.nativeLogD2DCustomEventJson("d2d_json", "{\"count\":2}");
        StatisticsManager.nativeLevelUp(2, "{\"gold\":40}");
        // nativeUpdateUserData reads the user id and level the engine exposes and switches the
        // active ElteNix user.
        EngineStandIn.userId = "player-2";
        EngineStandIn.userLevel = 2;
        StatisticsManager.nativeUpdateUserData();
        assertEquals("player-2", SDKClient.getInstance().getUsersStorages().getActiveUserId());

        Sdk.sendAndWait(Sdk.DEVICE, 1);
        String events = Sdk.events(Sdk.DEVICE, "ce").toString();
        for (String name : new String[]{"shop_opened", "tutorial_start", "tutorial_complete", "d2d", "d2d_param", "d2d_json"}) {
            assertTrue(name, events.contains("\"name\":\"" + name + "\""));
        }
        // tutorial_complete appears exactly once, although other tutorial calls were made too.
        assertEquals(events.indexOf("tutorial_complete"), events.lastIndexOf("tutorial_complete"));
        // The JSON slot value 2 lands in the double params group.
        assertTrue(events, events.contains("\"double\":{\"slot\":2}"));
        assertEquals("sword", ((JSONObject) Sdk.events(Sdk.DEVICE, "ip").get(0)).getString("name"));
        List<Object> accruals = Sdk.events(Sdk.DEVICE, "ca");
        assertEquals(2, accruals.size());
        // The gems accrual, type 2 on the bridge, has its own entry with amount 5.
        assertTrue(accruals.toString(), accruals.toString().contains("\"name\":\"gems\",\"entries\":[{\"amount\":5"));
        assertEquals(1, ((JSONObject) Sdk.events(Sdk.DEVICE, "tr").get(0)).getInt("step"));
        assertEquals(1, Sdk.events(Sdk.DEVICE, "rp").size());
        assertEquals(3, ((JSONObject) Sdk.events(Sdk.DEVICE, "pl").get(0)).getInt("rank"));
        // Facebook hears activateApp first, then custom events with their param keys, the tutorial
        // step and level as doubles, and float prices widened to double, hence 0.9900000095367432.
        // Calls missing from this list, such as the d2d ones, log nothing to Facebook.
        assertEquals(Arrays.asList("activateApp", "shop_opened [tab, slot]", "tutorial_start []", "tutorial_step_complete 1.0", "tutorial_complete",
                "purchase 0.9900000095367432 USD", "purchase 1.9900000095367432 USD", "level_up 2.0"), AppEventsLogger.LOGGED);
    }

    @Test
    public void billingTellsTheEngineEachResult() {
        IInAppPurchase billing = game.getInAppPurchases();
        billing.makePurchase("gems");
        Sdk.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        // An OK result with no paid purchase stored fails.
        answer(Activity.RESULT_OK, new Intent());
        told("failed gems: No paid purchase in the result.");

        // putPaidPurchase stores a paid purchase, so the next OK result succeeds with its order
        // id.
        IabHelper.putPaidPurchase("gems", "GPA.1");
        billing.makePurchase("gems");
        answer(Activity.RESULT_OK, new Intent());
        told("succeeded gems GPA.1");
        // With coins and order id 12345 the engine hears fraud and then a failure, yet the
        // purchase stays owned: buying coins again reports it restored without starting an
        // activity.
        IabHelper.putPaidPurchase("coins", "12345");
        billing.makePurchase("coins");
        answer(Activity.RESULT_OK, new Intent());
        told("fraud coins 12345", "failed coins: Internal error");
        billing.makePurchase("coins");
        told("restored coins 12345");

        billing.restorePurchases();
        Sdk.idleUntil(() -> EngineStandIn.told.size() == 1);
        // The inventory arrives as one message listing every owned purchase.
        String inventory = EngineStandIn.told.remove(0);
        assertTrue(inventory, inventory.startsWith("inventory") && inventory.contains("gems GPA.1") && inventory.contains("coins 12345"));
        billing.consumePurchase("gems");
        told("consumed gems GPA.1");
        // A consumed purchase is no longer owned, so consuming it again fails.
        billing.consumePurchase("gems");
        told("failed gems: performConsumeRequest: purchase not owned!");

        IabHelper.putProduct("shield", new SkuDetails("Shield", "A shield", "$0.99"));
        // Product ids are separated by ;, and ids the store does not know are listed as invalid.
        billing.requestAvailableProducts("shield;unknown");
        told("products shield=$0.99 invalid unknown");
    }

    @Test
    public void pendingBillingRequestsFailWhenSetupFails() {
        // With the store unavailable, setup of this new billing object fails, and each request
        // made meanwhile fails with one message, in call order.
        IabHelper.setStoreAvailable(false);
        GooglePlayInAppPurchase billing = new GooglePlayInAppPurchase(game);
        billing.makePurchase("axe");
        billing.restorePurchases();
        billing.consumePurchase("bow");
        billing.requestAvailableProducts("axe;bow");
        told("failed axe: Failed to start pending transaction", "inventory failed: Failed to start pending transaction",
                "failed bow: Failed to start pending transaction", "products failed: Failed to start pending transaction");
    }

    @Test
    public void offerwallAndVideosReachTheAdSdk() {
        OfferwallManager.nativeInit("ads-app", "ads-secret");
        // Nothing is ready, so no offerwall is reported and showing it tells the engine nothing.
        assertEquals(0f, OfferwallManager.nativeIsHasOfferwall(0), 0);
        OfferwallManager.nativeDoShowOfferwall(0);
        AdRewardedVideo.setReady(true);
        assertEquals(1f, OfferwallManager.nativeIsHasOfferwall(0), 0);
        // With only a rewarded video ready, showing a video ends in a reward message for the
        // engine.
        OfferwallManager.nativeDoShowVideo(30);
        told("reward 30 1");

        AdInterstitial.setReady(true);
        assertEquals(1f, OfferwallManager.nativeIsHasVideo(1), 0);
        // Showing the interstitial uses it up and gives no reward, so the engine hears nothing.
        OfferwallManager.nativeDoShowVideo(1);
        assertEquals(0f, OfferwallManager.nativeIsHasVideo(1), 0);
        assertEquals(0f, OfferwallManager.nativeGetAvailableReward(1), 0);
        assertTrue(EngineStandIn.told.isEmpty());

        // Pause, resume and destroy reach the ad SDK but stop does not; the first recorded call is
        // the init passing the app id and landscape orientation.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("setAppIdAndSecret ads-app LANDSCAPE", "onPause", "onResume", "onPause", "onDestroy"), AppSerenity.CALLS);
    }

    /** A request that answers at once, as the Graph API would. */
    private static class Request extends ShareFacebookRequest {
        /**
         * name identifies the request for duplicate checks, fails chooses an error or a success
         * answer, and heard collects what the queue did, shared by all requests of one test.
         */
        final String name;
        final boolean fails;
        final List<String> heard;

        Request(String name, boolean fails, List<String> heard) {
            this.name = name;
            this.fails = fails;
            this.heard = heard;
        }

        /**
         * Compares by name after casting the other request to this class; the queue refuses a
         * second request with a queued name.
         */
        public boolean matchRequest(ShareFacebookRequest request) {
            return name.equals(((Request) request).name);
        }

        /**
         * Answers at once through handleRequestResult, with an error response when fails is set
         * and empty data otherwise.
         */
        public void performRequest(Activity activity, ShareFacebookObject fbObject) {
            heard.add("perform " + name);
            fbObject.handleRequestResult(name, fails ? new GraphResponse(null, null, new FacebookRequestError(1, "graph", "failed"))
                    : new GraphResponse(new JSONObject(), new JSONArray(), null));
        }

        public void requestDidLoad(String result, ShareFacebookObject fbObject, JSONObject data, JSONArray dataArray) {
            heard.add("loaded " + name);
        }

        public void requestDidFail(FacebookRequestError error, ShareFacebookObject fbObject) {
            heard.add("failed " + name);
        }

        public void requestDidCancelLogin(ShareFacebookObject fbObject) {
            heard.add("cancelled " + name);
        }
    }

    @Test
    public void facebookQueueLogsInThenRunsRequestsOneByOne() {
        ShareFacebookObject facebook = game.getShareFacebookObject();
        List<String> heard = new ArrayList<>();
        // The second me is refused as a duplicate of the one already queued.
        assertTrue(facebook.addRequestToQueue(new Request("me", false, heard)));
        assertFalse(facebook.addRequestToQueue(new Request("me", false, heard)));
        facebook.addRequestToQueue(new Request("friends", false, heard));
        // Nothing is logged in, so posting first starts the login activity; once login returns a
        // token, the queued requests run one after another in order.
        facebook.doPostRequestFromQueue();
        answer(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "token").putExtra(LoginManager.EXTRA_USER_ID, "42"));
        assertEquals("42", facebook.getAccessToken().getUserId());
        assertEquals(Arrays.asList("perform me", "loaded me", "perform friends", "loaded friends"), heard);

        heard.clear();
        // A failing request stops the queue: the one queued behind it is never performed.
        facebook.addRequestToQueue(new Request("broken", true, heard));
        facebook.addRequestToQueue(new Request("after", false, heard));
        facebook.doPostRequestFromQueue();
        assertEquals(Arrays.asList("perform broken", "failed broken"), heard);

        heard.clear();
        // After logout, each post starts login again. A cancelled login is reported as cancelled
        // and RESULT_FIRST_USER as a failure, leaving nothing posting and no current token.
        facebook.doLogout();
        facebook.addRequestToQueue(new Request("again", false, heard));
        facebook.doPostRequestFromQueue();
        answer(Activity.RESULT_CANCELED, null);
        facebook.addRequestToQueue(new Request("error", false, heard));
        facebook.doPostRequestFromQueue();
        answer(Activity.RESULT_FIRST_USER, null);
        assertEquals(Arrays.asList("cancelled again", "failed error"), heard);
        assertFalse(facebook.getPosting());
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void engineJsonKeepsStringsAndIntegersAndPaymentsNeedWholeOrStringFields() throws Exception {
        // Only string and whole-number values are kept, so 1.5 and true are dropped. 4294967297 is
        // 2^32 + 1; it keeps only its low 32 bits and reads as 1.
        android.os.Bundle bundle = StatisticsManager.bundleFromJsonString("{\"a\":1,\"b\":\"x\",\"c\":1.5,\"d\":4294967297,\"e\":true}");
        assertEquals(1, bundle.getInt("a"));
        assertEquals("x", bundle.getString("b"));
        assertEquals(1, bundle.getInt("d"));
        assertEquals(3, bundle.size());
        // Malformed or null JSON gives an empty bundle rather than an exception.
        assertTrue(StatisticsManager.bundleFromJsonString("{broken").isEmpty());
        assertTrue(StatisticsManager.bundleFromJsonString(null).isEmpty());

        StatisticsManager.nativeInit(1, "player-1", Sdk.APP_KEY, Sdk.SECRET);
        Sdk.idleUntil(() -> SDKClient.getInstance().isInitialized());
        AppEventsLogger.LOGGED.clear();
        // A numeric fractional price with a numeric is_sandbox logs no purchase and reports no
        // payment, while string fields or a whole-number price work. Sandbox "1" goes only to
        // Facebook, so the two rp metrics come from the third and fourth calls.
        StatisticsManager.nativeLogPaymentEvent("{\"is_sandbox\":0,\"price\":0.99,\"token\":\"t\",\"key\":\"k\"}");
        StatisticsManager.nativeLogPaymentEvent("{\"is_sandbox\":\"1\",\"price\":\"2.5\",\"token\":\"t\",\"key\":\"k\"}");
        StatisticsManager.nativeLogPaymentEvent("{\"is_sandbox\":\"0\",\"price\":\"2.5\",\"token\":\"t\",\"key\":\"k\"}");
        StatisticsManager.nativeLogPaymentEvent("{\"is_sandbox\":0,\"price\":3,\"token\":\"t\",\"key\":\"k\"}");
        assertEquals(Arrays.asList("purchase 2.5 USD", "purchase 2.5 USD", "purchase 3.0 USD"), AppEventsLogger.LOGGED);
        Sdk.sendAndWait(Sdk.DEVICE, 1);
        assertEquals(2, Sdk.events(Sdk.DEVICE, "rp").size());
    }
}
