/*
 * Public static wrappers, one for each native method, that pass billing results to the engine's
 * native library. Each wrapper forwards its arguments unchanged, except the list ones, which are
 * turned into arrays. The native methods are bound from the loaded library, so a call before that
 * library is loaded throws UnsatisfiedLinkError.
 */
package com.lanmenix.RSEngine;

import java.util.List;

/**
 * Hands billing results to the game engine through its native library.
 */
public class NativeInterfaceHelper {

	/**
	 * JNI links these by class, method name and signature, so renaming them or moving this class
	 * breaks the binding with the native library.
	 */
	private static native void nativePurchaseSucceded(InAppPurchaseTransaction transaction);
	private static native void nativePurchaseFraud(String productId, String transactionId);
	private static native void nativePurchaseFailed(String productId, String error);
	private static native void nativePurchaseCancelled(String productId);
	private static native void nativePurchaseRestored(InAppPurchaseTransaction transaction);
	private static native void nativePurchaseConsumed(InAppPurchaseTransaction transaction);
	private static native void nativeInventoryRestored(InAppPurchaseTransaction[] transactions);
	private static native void nativeRestoreInventoryFailed(String error);
	private static native void nativeAvailableProductsFinished(RSEngineInAppProductInfo[] products, String[] invalidSkus);
	private static native void nativeAvailableProductsFailed(String error, String message);

	public static void onPurchaseSucceded(InAppPurchaseTransaction transaction) {
		nativePurchaseSucceded(transaction);
	}

	public static void onPurchaseFraud(String productId, String transactionId) {
		nativePurchaseFraud(productId, transactionId);
	}

	public static void onPurchaseFailed(String productId, String error) {
		nativePurchaseFailed(productId, error);
	}

	public static void onPurchaseCancelled(String productId) {
		nativePurchaseCancelled(productId);
	}

	public static void onPurchaseRestored(InAppPurchaseTransaction transaction) {
		nativePurchaseRestored(transaction);
	}

	public static void onPurchaseConsumed(InAppPurchaseTransaction transaction) {
		nativePurchaseConsumed(transaction);
	}

	public static void onInventoryRestored(List<InAppPurchaseTransaction> transactions) {
		// toArray with a zero-length array returns a new array of the list's exact size and
		// element type, which the native side gets as a typed Java array.
		nativeInventoryRestored(transactions.toArray(new InAppPurchaseTransaction[0]));
	}

	public static void onRestoreInventoryFailed(String error) {
		nativeRestoreInventoryFailed(error);
	}

	public static void onAvailableProductsFinished(List<RSEngineInAppProductInfo> products, List<String> invalidSkus) {
		// Both lists are turned into arrays, and an empty list gives an empty array rather than
		// null.
		nativeAvailableProductsFinished(products.toArray(new RSEngineInAppProductInfo[0]), invalidSkus.toArray(new String[0]));
	}

	public static void onAvailableProductsFailed(String error, String message) {
		nativeAvailableProductsFailed(error, message);
	}
}
