/*
 * Base activity for the game. onCreate sets the static instance that shared() returns and builds
 * the helpers, two of them through abstract factories a subclass supplies. Later lifecycle
 * callbacks forward to those helpers, and getters expose them to code that reaches the activity
 * through shared(). The purchase helper may be null, so each forward checks it first; the Facebook
 * object is built in every onCreate.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's activity: it makes the statistics manager, the resource wizard, the in-app purchases
 * and the Facebook queue, and feeds them the activity's events.
 */
public abstract class MainActivityBase extends Activity {

	private static MainActivityBase sInstance = null;

	private StatisticsManager mStatisticsManager = null;
	private ResourceWizardBase mResourceWizard = null;
	private IInAppPurchase mInAppPurchases = null;
	private ShareFacebookObject mShareFacebookObject = null;

	public abstract ResourceWizardBase createResourceWizard(Activity activity);
	public abstract IInAppPurchase createInAppPurchases(Activity activity);
	public abstract String getAdvertisingId();
	public abstract boolean getAdvertisingTrackingLimited();
	public abstract Class<?> getGameNotificationAlarmReceiverClass();
	public abstract String getFacebookAppId();

	/**
	 * The running game activity.
	 */
	public static MainActivityBase shared() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the helpers are built, so shared() already returns this activity while their
		// constructors run.
		sInstance = this;
		mStatisticsManager = new StatisticsManager(this, getFacebookAppId(), null);
		mResourceWizard = createResourceWizard(this);
		mInAppPurchases = createInAppPurchases(this);
		mShareFacebookObject = new ShareFacebookObject(getFacebookAppId());
		mShareFacebookObject.setActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mInAppPurchases != null)
			mInAppPurchases.handleActivityResult(requestCode, resultCode, data);
		mShareFacebookObject.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mInAppPurchases != null)
			mInAppPurchases.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInAppPurchases != null)
			mInAppPurchases.destroy();
	}

	public StatisticsManager getStatisticManager() {
		return mStatisticsManager;
	}

	public ResourceWizardBase getResourceWizard() {
		return mResourceWizard;
	}

	public IInAppPurchase getInAppPurchases() {
		return mInAppPurchases;
	}

	public ShareFacebookObject getShareFacebookObject() {
		return mShareFacebookObject;
	}
}
