// Stand-in for the game engine's native library (a host program that cannot be had here): it
// answers the native methods of StatisticsManager, OfferwallManager and NativeInterfaceHelper as
// Robolectric shadows, and keeps, in order, what the Java side told the engine.
package standin;

import com.lanmenix.RSEngine.GooglePlay.OfferwallManager;
import com.lanmenix.RSEngine.InAppPurchaseTransaction;
import com.lanmenix.RSEngine.NativeInterfaceHelper;
import com.lanmenix.RSEngine.RSEngineInAppProductInfo;
import com.lanmenix.RSEngine.StatisticsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class EngineStandIn {

    public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    public static String userId = "";
    public static int userLevel = 1;

    private static String describe(InAppPurchaseTransaction transaction) {
        return transaction.productId + " " + transaction.orderId;
    }

    @Implements(value = StatisticsManager.class, isInAndroidSdk = false)
    public static class StatisticsManagerShadow {
        @Implementation
        protected static String getUserID() {
            return userId;
        }

        @Implementation
        protected static int getUserLevel() {
            return userLevel;
        }
    }

    @Implements(value = OfferwallManager.class, isInAndroidSdk = false)
    public static class OfferwallManagerShadow {
        @Implementation
        protected static void nativeOnReceiveReward(int reward, int sourceType) {
            told.add("reward " + reward + " " + sourceType);
        }
    }

    @Implements(value = NativeInterfaceHelper.class, isInAndroidSdk = false)
    public static class NativeInterfaceHelperShadow {
        @Implementation
        protected static void nativePurchaseSucceded(InAppPurchaseTransaction transaction) {
            told.add("succeeded " + describe(transaction));
        }

        @Implementation
        protected static void nativePurchaseFraud(String productId, String transactionId) {
            told.add("fraud " + productId + " " + transactionId);
        }

        @Implementation
        protected static void nativePurchaseFailed(String productId, String error) {
            told.add("failed " + productId + ": " + error);
        }

        @Implementation
        protected static void nativePurchaseCancelled(String productId) {
            told.add("cancelled " + productId);
        }

        @Implementation
        protected static void nativePurchaseRestored(InAppPurchaseTransaction transaction) {
            told.add("restored " + describe(transaction));
        }

        @Implementation
        protected static void nativePurchaseConsumed(InAppPurchaseTransaction transaction) {
            told.add("consumed " + describe(transaction));
        }

        @Implementation
        protected static void nativeInventoryRestored(InAppPurchaseTransaction[] transactions) {
            StringBuilder inventory = new StringBuilder("inventory");
            for (InAppPurchaseTransaction transaction : transactions) inventory.append(' ').append(describe(transaction));
            told.add(inventory.toString());
        }

        @Implementation
        protected static void nativeRestoreInventoryFailed(String error) {
            told.add("inventory failed: " + error);
        }

        @Implementation
        protected static void nativeAvailableProductsFinished(RSEngineInAppProductInfo[] products, String[] invalidSkus) {
            StringBuilder result = new StringBuilder("products");
            for (RSEngineInAppProductInfo product : products) result.append(' ').append(product.sku).append('=').append(product.price);
            told.add(result.append(" invalid ").append(String.join(",", invalidSkus)).toString());
        }

        @Implementation
        protected static void nativeAvailableProductsFailed(String error, String message) {
            told.add("products failed: " + message);
        }
    }
}
