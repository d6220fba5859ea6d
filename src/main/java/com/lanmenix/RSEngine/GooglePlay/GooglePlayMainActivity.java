/*
 * Abstract Google Play activity base that a game subclass completes with its licence key,
 * downloader service class and resource setup. It builds the resource wizard and the billing
 * object, creates the offerwall manager and forwards the activity's lifecycle to it. It also
 * registers itself statically so the offerwall's static entry points can reach it.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanmenix.RSEngine.IInAppPurchase;
import com.lanmenix.RSEngine.MainActivityBase;
import com.lanmenix.RSEngine.ResourceWizardBase;

public abstract class GooglePlayMainActivity extends MainActivityBase {
	private static String TAG = GooglePlayMainActivity.class.getSimpleName();
	private OfferwallManager mOfferwallManager = null;
	/**
	 * Only ever written by the thread in onCreate, which stores null, so both advertising getters
	 * return null and false.
	 */
	private AdvertisingIdClient.Info mAdvertisingInfo;

	public abstract String getGPLicenceKey();
	public abstract Class<?> 	getGameDownloaderServiceClass(); 
    public abstract void setupResources(GooglePlayResourceWizard rsw);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOfferwallManager = new OfferwallManager();
		// The static registration is what every OfferwallManager native entry point dereferences,
		// so it has to happen before any of them is called.
		OfferwallManager.setActivity(this);
		// The thread runs only on a fresh start, not when the activity is being recreated from
		// saved state.
		if (savedInstanceState == null) {
			new Thread(new Runnable() {
				public void run() {
					mAdvertisingInfo = null;
				}
			}).start();
		}

	}

	@Override
	public ResourceWizardBase createResourceWizard(Activity activity) {					
		GooglePlayResourceWizard rwiz = new GooglePlayResourceWizard(); 
		rwiz.init(getGameDownloaderServiceClass());
		return rwiz;
	}
	
	@Override
	public IInAppPurchase createInAppPurchases(Activity activity)
	{
		IInAppPurchase inAppPurchases = null;
		
		String IAPKey = getGPLicenceKey();
		
		// A null licence key means no billing object is created and null is returned.
		if (null != IAPKey) {
			GooglePlayInAppPurchase gplayIAP = new GooglePlayInAppPurchase(this);
		
			// An empty first part followed by the whole key leaves the stored key equal to the
			// licence key.
			gplayIAP.initGooglePlayPurchases0("");
			gplayIAP.initGooglePlayPurchases1(IAPKey);
		
			inAppPurchases = gplayIAP;
		}				
		
		return inAppPurchases;
	}
	
	@Override
	public String getAdvertisingId() {
		return mAdvertisingInfo != null ? mAdvertisingInfo.getId() : null;
	}

	@Override
	public boolean getAdvertisingTrackingLimited() {
		return mAdvertisingInfo != null ? mAdvertisingInfo
				.isLimitAdTrackingEnabled() : false;
	}

	public OfferwallManager getOfferwallManager() {
		return mOfferwallManager;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mOfferwallManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mOfferwallManager.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mOfferwallManager.onDestroy();
	}
		
	@Override
	public abstract Class<?> getGameNotificationAlarmReceiverClass();

	
}
