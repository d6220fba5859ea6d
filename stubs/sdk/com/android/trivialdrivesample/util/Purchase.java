// Stand-in for the Play billing helper's Purchase. The stand-in store holds no signing key, so a
// purchase carries no signature.
package com.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String developerPayload;

    public Purchase(String sku, String orderId, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public String getSignature() {
        return null;
    }
}
