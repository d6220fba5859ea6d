/*
 * Immutable holder of a purchase's ids and receipt, which NativeInterfaceHelper passes to the
 * engine's native success, restore and consume callbacks.
 */
package com.lanmenix.RSEngine;

/**
 * A store transaction as the engine gets it.
 */
public class InAppPurchaseTransaction {
	public final String productId;
	public final String transactionId;
	public final String receipt;
	public final String orderId;

	public InAppPurchaseTransaction(String productId, String transactionId, String receipt, String orderId) {
		this.productId = productId;
		this.transactionId = transactionId;
		this.receipt = receipt;
		this.orderId = orderId;
	}
}
