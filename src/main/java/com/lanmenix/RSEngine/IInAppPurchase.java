/*
 * The store billing that MainActivityBase creates and feeds its resume, destroy and
 * activity-result events.
 */
package com.lanmenix.RSEngine;

import android.content.Intent;

public interface IInAppPurchase {
	void destroy();
	void onResume();
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	void makePurchase(String productId);
	void restorePurchases();
	void consumePurchase(String productId);
	void simulatorMode();
	void requestAvailableProducts(String skusBySemicolon);
}
