/*
 * Connects native code to AppSerenity rewarded videos and interstitials. Static methods called
 * from native code reach this class's instance through the activity stored by setActivity. A
 * completed rewarded video is reported back through nativeOnReceiveReward. Lifecycle calls reach
 * AppSerenity only after an init method has set _isInitialized.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.util.Log;

import com.appserenity.AppSerenity;
import com.appserenity.ads.interstitial.AdInterstitial;
import com.appserenity.ads.rwvideo.AdRewardedVideo;
import com.appserenity.ads.rwvideo.AdRewardedVideoListener;
import com.appserenity.enums.AdNetwork;
import com.appserenity.enums.RewardedVideoFinishState;

public class OfferwallManager {

    private static final String TAG = OfferwallManager.class.getSimpleName();
    private boolean _isInitialized = false;
	/**
	 * Static and set by GooglePlayMainActivity.onCreate; every native entry point dereferences it,
	 * so none of them may run before that.
	 */
	static GooglePlayMainActivity m_activity;

	

	public static void setActivity(GooglePlayMainActivity a) {
		m_activity = a;
	}

	// native interface
	public static native void nativeOnReceiveReward(int aReward, int aSourceType);  
	public static void nativeInit(final String clientApiKey, final String secretKey) { 
		m_activity.getOfferwallManager().init(clientApiKey, secretKey);
	}

	
	public static void nativeDoShowOfferwall(final int aSource) {		
		m_activity.getOfferwallManager().doShowOfferwall(aSource);
	}
	
	public static void nativeDoShowVideo(final int aSource) {
		m_activity.getOfferwallManager().doShowVideo(aSource);
	}
	
		
	/**
	 * Availability is returned as a float, 1.0 or 0.0, and the source argument is not used.
	 */
	public static float nativeIsHasOfferwall(int  aSource){								
		return m_activity.getOfferwallManager().isHasOfferwall(aSource);
	}
	
	public static float nativeIsHasVideo(int  aSource)
	{								
		return m_activity.getOfferwallManager().isHasVideo(aSource); 
	}
	
	
	public static float nativeGetAvailableReward(int aSourceType) {				
		return m_activity.getOfferwallManager().getAvailableReward(aSourceType);
	}
	
	public static void nativeCheckReward() 
	{		
		
	}
	
	
	/********************** CPA implementation ********************/
	
	
	public void init(final String clientApiKey, final String secretKey) {
		AppSerenity.setDebugLog(true);
    	AppSerenity.setAppIdAndSecret(m_activity, clientApiKey, secretKey, AppSerenity.Orientation.LANDSCAPE);	    		    	
    	_isInitialized = true;
	}

	
	public void init(final Activity app, final String clientApiKey, final String secretKey) {
		AppSerenity.setDebugLog(true);
    	AppSerenity.setAppIdAndSecret(app, clientApiKey, secretKey, AppSerenity.Orientation.LANDSCAPE);
    	AppSerenity.onCreate(app);    	
    	_isInitialized = true;
    }

    public void onCreate() {
    	if (_isInitialized) AppSerenity.onCreate(m_activity);
    }

    /**
     * Until init has run, these lifecycle calls do nothing, so the activity can forward them
     * safely before native code configures the SDK.
     */
    public void onResume() {
    	if (_isInitialized) AppSerenity.onResume(m_activity);
    }
        

    public void onPause() {
    	if (_isInitialized) AppSerenity.onPause(m_activity);
    }
    

    public void onDestroy() {
    	if (_isInitialized) AppSerenity.onDestroy(m_activity);
	}

	
	public void doShowOfferwall(int aSourceType) {		
		Log.d(TAG,"doShowOfferwall");
		// Despite its name, this plays a rewarded video; a completed view always grants 30 with
		// source type 1, whatever aSourceType or the reward amount the SDK reports.
		AdRewardedVideo.playVideo(new AdRewardedVideoListener()
        {
			@Override
            public void onRewardedVideoAdClosed(AdNetwork adNetwork, RewardedVideoFinishState state, int rewardAmmount, String rewardName)
            {
               // User receives reward only if the video was watched to the end
               if (state == RewardedVideoFinishState.COMPLETED)
               {
            	   Log.d(TAG,"RwVideo SUCCESS completed! Do User Reward!");
                  nativeOnReceiveReward(30, 1);
               }               
               else
               {
                  // No reward, do nothing...
            	  Log.d(TAG,"RwVideo complete was ERROR. No rewards!");
               }
            }
        });				
	}

	
	public void doShowVideo(int aSourceType)
	{
		Log.d(TAG,"doShowVideo "+aSourceType);
		// Source type 30 shows the rewarded video; any other value shows a forced interstitial,
		// which grants no reward.
		if (aSourceType == 30) 
		{
			doShowOfferwall(aSourceType);
		}
		else
		{
			AdInterstitial.showAdForced();
		}
	}
		
	
	public float isHasOfferwall(int aSourceType) {						
		return AdRewardedVideo.isReady() ? 1.0f : 0.0f; 
	}
	
	public float isHasVideo(int aSourceType)
	{
		return AdInterstitial.isReadyForced()?1.0f:0.0f;
	}
	
	
	public float getAvailableReward(int aSourceType) {
		// Always returns 0.0, whatever source type is passed.
		return 0.0f;
	}

		
}
