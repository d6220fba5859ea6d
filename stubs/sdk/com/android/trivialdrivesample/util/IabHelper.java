// Stand-in for the Play billing helper (a billing service, not served): it answers unpaid. Setup
// finishes later on the main looper; a purchase flow starts the store's activity and ends in
// handleActivityResult as cancelled or failed, and the inventory holds no purchase and no product.
// Only a test's own call may make the store unavailable, or put a paid purchase or a product in it.
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static boolean storeAvailable = true;
    private static final HashMap<String, String> paidOrders = new HashMap<>();
    private static final HashMap<String, Purchase> owned = new HashMap<>();
    private static final HashMap<String, SkuDetails> products = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchasePayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public static void setStoreAvailable(boolean available) {
        storeAvailable = available;
    }

    /** The next purchase flow of this product is paid, with this order id. */
    public static void putPaidPurchase(String sku, String orderId) {
        paidOrders.put(sku, orderId);
    }

    public static void putProduct(String sku, SkuDetails details) {
        products.put(sku, details);
    }

    /**
     * Both arguments are ignored in this stub, whereas the public IabHelper keeps the key and
     * checks each purchase's signature with it; no signature is checked here.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Empty body here; the public helper turns its debug logging on or off.
     */
    public void enableDebugLogging(boolean enable, String tag) {
    }

    /**
     * The public helper binds to the billing service; this stub only posts the static flag's
     * result to the main looper, so setup finishes when that looper idles.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(storeAvailable ? new IabResult(0, "Setup successful.")
                        : new IabResult(3, "Billing service unavailable on device."));
            }
        });
    }

    public void dispose() {
        purchaseListener = null;
    }

    /**
     * The public helper throws when setup has not finished; this stub has no such check.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        if (owned.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned."), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = developerPayload;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String orderId = paidOrders.remove(purchaseSku);
        if (resultCode == Activity.RESULT_OK && orderId != null) {
            Purchase purchase = new Purchase(purchaseSku, orderId, purchasePayload);
            owned.put(purchaseSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(-1002, "No paid purchase in the result."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                HashMap<String, SkuDetails> details = new HashMap<>();
                for (int i = 0; querySkuDetails && i < moreSkus.size(); i++) {
                    if (products.containsKey(moreSkus.get(i))) details.put(moreSkus.get(i), products.get(moreSkus.get(i)));
                }
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
                        new Inventory(new ArrayList<>(owned.values()), details));
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                boolean wasOwned = owned.remove(purchase.getSku()) != null;
                listener.onConsumeFinished(purchase, wasOwned ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(8, "Item not owned."));
            }
        });
    }
}
