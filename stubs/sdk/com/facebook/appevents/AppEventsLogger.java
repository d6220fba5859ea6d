// Stand-in for the Facebook SDK's AppEventsLogger: keeps every app event it is given, in order.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> LOGGED = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void activateApp(Context context) {
        LOGGED.add("activateApp");
    }

    public void logEvent(String eventName) {
        LOGGED.add(eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        LOGGED.add(eventName + " " + valueToSum);
    }

    /**
     * A null bundle throws here, though the SDK accepts null; only key names are recorded.
     */
    public void logEvent(String eventName, Bundle parameters) {
        LOGGED.add(eventName + " " + new ArrayList<>(parameters.keySet()));
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        LOGGED.add("purchase " + amount + " " + currency.getCurrencyCode());
    }
}
