/*
 * Turns static game calls into SDKClient work. Every call except init, setLogLevel and the three
 * getters becomes a Runnable on the client's events queue. The metric-recording calls are also
 * wrapped by track, which checks tracking availability when the task runs, not when the call is
 * made. User id, level and tracking-availability changes are queued without that check, so they
 * apply even while tracking is off.
 */
package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.people.ActivePlayer;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.log.LogLevel;

import java.util.HashMap;

/**
 * The SDK's API. Calls made before the SDK is initialized wait and run once it is.
 */
public final class ElteNix {

    private static final String SDK_VERSION = "1.0";
    /**
     * A single instance is created when the class loads and is shared by every caller.
     */
    private static final ActivePlayer activePlayer = new ActivePlayer();

    private ElteNix() {
    }

    private static SDKClient client() {
        return SDKClient.getInstance();
    }

    /**
     * All queued work goes to the one EventsQueue owned by the singleton client, so tasks keep
     * their calling order.
     */
    private static void run(Runnable task) {
        client().getEventsQueue().addTask(task);
    }

    /**
     * Runs the task only while tracking is on.
     */
    private static void track(final Runnable task) {
        run(new Runnable() {
            public void run() {
                // Because availability is read at run time, a task queued before tracking was
                // turned off is still dropped if tracking is off when it runs.
                if (client().isTrackingAvailable()) task.run();
            }
        });
    }

    /**
     * The arguments must alternate between a String key and its value, so their count must be
     * even; for example ("step", 3) yields one parameter, step=3.
     */
    private static void addMetric(String name, String code, Object... parameters) {
        Metric metric = new Metric(name, code);
        for (int i = 0; i < parameters.length; i += 2) {
            metric.addParameter((String) parameters[i], parameters[i + 1]);
        }
        client().addMetric(metric);
    }

    public static void init(Context context, String applicationKey, String secretKey) {
        // Called directly, not queued, because its reply is what lets the queue run.
        client().init(context, applicationKey, secretKey);
    }

    public static void setUserId(final String userId) {
        run(new Runnable() {
            public void run() {
                client().setUserId(userId);
            }
        });
    }

    public static void setCurrentLevel(final int level) {
        run(new Runnable() {
            public void run() {
                // Here the flag is false and the balance is null; levelUp passes true and the
                // game's balance.
                client().setLevel(level, null, false);
            }
        });
    }

    public static void levelUp(final int level, final HashMap<String, Integer> balance) {
        run(new Runnable() {
            public void run() {
                client().setLevel(level, balance, true);
            }
        });
    }

    public static void setLogLevel(LogLevel logLevel) {
        CoreLog.setLogLevel(logLevel);
    }

    public static void inAppPurchase(final String purchaseId, final String purchaseType, final int purchaseAmount,
                                     final int purchasePrice, final String purchaseCurrency) {
        track(new Runnable() {
            public void run() {
                addMetric("In App Purchase", "ip", "name", purchaseId, "type", purchaseType,
                        "amount", purchaseAmount, "price", purchasePrice, "currency", purchaseCurrency);
                // The spend counter grows by the price under the currency key; purchaseAmount goes
                // only into the metric.
                client().upSpend(purchaseCurrency, purchasePrice);
            }
        });
    }

    public static void currencyAccrual(final String currency, final int amount, final AccrualType type) {
        track(new Runnable() {
            public void run() {
                client().addMetric(new CurrencyAccrualMetric(amount, currency));
                // Any type other than Earned, including null, is counted as bought.
                if (type == AccrualType.Earned) client().upEarned(currency, amount);
                else client().upBought(currency, amount);
            }
        });
    }

    public static void customEvent(String eventName) {
        // Sends the event with null params.
        customEvent(eventName, null);
    }

    public static void customEvent(final String eventName, final CustomEventParams params) {
        track(new Runnable() {
            public void run() {
                client().addMetric(new CustomEvent(eventName, params));
            }
        });
    }

    public static void tutorialCompleted(final int step) {
        track(new Runnable() {
            public void run() {
                addMetric("Tutorial", "tr", "step", step);
            }
        });
    }

    public static void realPayment(final String transactionId, final float price, final String productId,
                                   final String currencyCode) {
        track(new Runnable() {
            public void run() {
                addMetric("Real Payment", "rp", "transactionId", transactionId, "price", price,
                        "productId", productId, "currencyCode", currencyCode);
            }
        });
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static ActivePlayer getActivePlayer() {
        return activePlayer;
    }

    public static void setTrackingAvailability(final boolean trackingAvailability) {
        // Queued but not wrapped in track, so turning tracking back on is never discarded by
        // track's check.
        run(new Runnable() {
            public void run() {
                client().setTrackingAvailability(trackingAvailability);
            }
        });
    }

    public static boolean isTrackingAvailable() {
        // Read at once, not queued, so it does not reflect changes still waiting in the queue. It
        // is true while the client has no config yet.
        return client().isTrackingAvailable();
    }
}
