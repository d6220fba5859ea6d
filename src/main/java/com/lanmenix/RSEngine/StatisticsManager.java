/*
 * Sets up both analytics services in init, then turns calls from the native side into events. JSON
 * parameter strings pass through bundleFromJsonString into a Bundle. logEvent, logD2DCustomEvent
 * and logPaymentEvent read values back out of that Bundle for ElteNix's CustomEventParams or for a
 * purchase. Most instance logging methods wrap their work in try/catch, so a failure only prints a
 * stack trace. The methods that log to Facebook build a fresh AppEventsLogger each time rather
 * than reusing the logger from init. getUserID and getUserLevel are implemented in native code,
 * and nativeUpdateUserData pulls both into ElteNix.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.Bundle;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.utils.log.LogLevel;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Forwards game analytics to ElteNix and Facebook app events. The static native* methods are
 * entry points that reach the instance through MainActivityBase.shared().
 */
public class StatisticsManager {

	/**
	 * Serves as the context for ElteNix.init, Facebook SDK setup and every AppEventsLogger.
	 */
	private Activity mContext = null;
	
	/**
	 * Overwritten by each Facebook-logging method; only the instance created in init calls
	 * activateApp.
	 */
	private AppEventsLogger mFacebookLogger = null;

	public String mAdvertisingId = "";
	
	public StatisticsManager(Activity aContext, String fbKey, String appSectet) {
		mContext = aContext;
    	
	}
	
	public void applicationDidFinishLaunching()
	{
		
	}//void applicationDidFinishLaunching()
	
	
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    
	public void init(int user_lvl, final String userId, final String D2DID, final String D2DSecret)
    {
    	try{
                	// ElteNix setup is posted to the UI thread, so it can finish after this
                	// method returns and after the Facebook logger below is ready.
                	MainActivityBase.shared().runOnUiThread(new Runnable() {
                        public void run() {
        					ElteNix.init(mContext, D2DID, D2DSecret);
						    
							ElteNix.setUserId(userId);
							
							ElteNix.setCurrentLevel(user_lvl);
                    		
				            ElteNix.setLogLevel(LogLevel.Assert);
                           }//public void run()
                	});//runOnUiThread(new Runnable()

    		// Unlike the ElteNix block, this runs at once on the calling thread.
    		FacebookSdk.sdkInitialize(mContext);
    		mFacebookLogger = AppEventsLogger.newLogger(mContext);
    		mFacebookLogger.activateApp(mContext);
    		
	    }catch(Exception e)
	    {
	      e.printStackTrace();
	    }
    	
    }
    
    
	public static void nativeInit(int user_lvl, final String userId, final String D2DID, final String D2DSecret)
    {
		MainActivityBase.shared().getStatisticManager().init(user_lvl, userId, D2DID, D2DSecret);
    }
	
	
	public void logResExchange(String res_buy, int res_buy_val, String res_sold, int res_sold_val, String exchangeGroup)
	{
		try{
          
			// The arguments are reordered: exchangeGroup goes second, ahead of both amounts, and
			// the sold resource name goes last.
			ElteNix.inAppPurchase(res_buy, exchangeGroup, res_buy_val, res_sold_val, res_sold);
          
		}catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
	}
	
	
	public static void nativeResExchange(String res_buy, int res_buy_val, String res_sold, int res_sold_val, String exchangeGroup)
    {
		MainActivityBase.shared().getStatisticManager().logResExchange(res_buy, res_buy_val, res_sold, res_sold_val, exchangeGroup);
    }
	
	
	public void logCurrencyAccrual(String currency, int amount, int isEarned)
	{
	      try{
	          
	          // Only exactly 1 counts as earned; 0, 2 or any other value is recorded as Purchased.
	          if (isEarned == 1)
	        	  ElteNix.currencyAccrual(currency, amount, AccrualType.Earned);
	          else
	        	  ElteNix.currencyAccrual(currency, amount, AccrualType.Purchased);
	          
	      }catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
	}
	
	
	public static void nativeCurrencyAccrual(String currency, int amount, int isEarned)
    {
		MainActivityBase.shared().getStatisticManager().logCurrencyAccrual(currency, amount, isEarned);
    }//public static void nativeCurrencyAccrual(String currency, int amount, int isEarned)
	
	public void onStop()
	{

	}//onStop()
	
	public void onDestroy()
	{
	}//void onDestroy()
	
	
	public static void nativeSetCustomProperty(String key, int value)
    {
    	  // Goes straight to ElteNix with no try/catch, so an exception here reaches the native
    	  // caller.
    	  ElteNix.getActivePlayer().setUserData(key, value);
    }//public static void nativeSetCustomProperty(String key, int value)
	
	
	public static void nativeLogSpendHardEvent(String hardName, int price, String location)
	{
		MainActivityBase.shared().getStatisticManager().logSpendHardEvent(hardName, price, location);
    }
	
	public static void nativeApplicationDidFinishLaunching()
    {
		MainActivityBase.shared().getStatisticManager().applicationDidFinishLaunching();
    }//public static void nativeApplicationDidFinishLaunching()
	
	public static void nativeApplicationDidEnterBackground()
    {
		MainActivityBase.shared().getStatisticManager().applicationDidEnterBackground();
    }//public static void nativeApplicationDidEnterBackground()
	
	
	public static void nativeApplicationWillEnterForeground()
    {
		MainActivityBase.shared().getStatisticManager().applicationWillEnterForeground();
    }//public static void nativeApplicationWillEnterForeground()
	
	public void logSpendHardEvent(String hardName, int price, String location)
	{
		try{
		  // Reported as a Purchased accrual of price under hardName; location is not sent.
		  ElteNix.currencyAccrual(hardName, price, AccrualType.Purchased);
		}catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
	}
	
	public static void nativeLogEvent(String aEvent, String aParams)
    {
		// Malformed JSON yields an empty Bundle, so the event is still logged, without parameters.
		Bundle params = bundleFromJsonString(aParams);
		MainActivityBase.shared().getStatisticManager().logEvent(aEvent, params);
    }
	
	public static void nativeLevelUp(int aLevel, String json)
    {
		MainActivityBase.shared().getStatisticManager().logLevelUpEvent(aLevel, json);
    }

	/**
	 * Implemented through JNI; calling it before the native library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native String getUserID();
	
	public static native int getUserLevel();
	
	/**
	 * Runs on the caller's thread, unlike the ElteNix setup in init, which is posted to the UI
	 * thread.
	 */
	public static void nativeUpdateUserData() {
		ElteNix.setUserId(getUserID());
		ElteNix.setCurrentLevel(getUserLevel());
	}
	
	public static void nativeLogTutorialStepEvent(int aStep)
    {
		// Only the step matters here; the time and session arguments are passed as zero.
		MainActivityBase.shared().getStatisticManager().logTutorialStepEvent(aStep, 0, 0, 0);
    }
	
	public static void nativeLogTutorialStartEvent()
    {
		// Goes through logEvent, so both ElteNix and Facebook receive it with no parameters.
		MainActivityBase.shared().getStatisticManager().logEvent("tutorial_start", new Bundle());
    }
	
	public static void nativeLogTutorialCompleteEvent()
    {
		MainActivityBase.shared().getStatisticManager().logTutorialCompleteEvent();
    }
	
	public static void nativeLogScreen(String aScreen)
    {
		MainActivityBase.shared().getStatisticManager().logScreen(aScreen);
    }

	
	public void logTutorialStepEvent(int aStep, int aTimeStep, int aStartSession, int aEndSession) {
		try{
			  // The step number also becomes Facebook's value-to-sum below; for example, step 3
			  // logs "tutorial_step_complete" with 3.0.
			  ElteNix.tutorialCompleted(aStep);
			  
			try{
				mFacebookLogger = AppEventsLogger.newLogger(mContext);
				mFacebookLogger.logEvent("tutorial_step_complete", aStep);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
		
	}//public void logTutorialStepEvent(int aStep, int aTimeStep, int aStartSession, int aEndSession)
	
	public void logScreen(String aScreen)
	{
	}//void logScreen(String aScreen)
	
	public void logEvent(String aEvent, Bundle aData) {
		try{
			
			CustomEventParams eltenixParams = new CustomEventParams();
			
		    // bundleFromJsonString produces only Integer and String values, which match the two
		    // branches below. Any other type fails the String cast, the outer catch handles it,
		    // and neither service gets the event.
		    Set<String> keys = aData.keySet();
		    Iterator<String> it_key = keys.iterator();
		    
		    while (it_key.hasNext()) {
		        String key = it_key.next();
		        
		    	Object val = aData.get(key);
		    	
		    	if (val instanceof Integer)
		    		eltenixParams.putInteger(key, (Integer) val);
		    	else
		    		eltenixParams.putString(key, (String) val);
		    }
		  
			ElteNix.customEvent(aEvent, eltenixParams);
			
			// Has its own catch, so a Facebook failure does not undo the ElteNix event already
			// sent.
			try{
				mFacebookLogger = AppEventsLogger.newLogger(mContext);
				mFacebookLogger.logEvent(aEvent, aData);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
	}
	
	/**
	 * Keeps only integral numbers and strings. For example, {"a":5,"b":"x","c":1.5,"d":true} gives
	 * a=5 and b="x", while c and d are skipped. If the JSON cannot be parsed, the Bundle comes
	 * back empty.
	 */
	static public Bundle bundleFromJsonString(String aJson) {
		Bundle param = new Bundle();
		
		try
		{
				JSONObject json = new JSONObject(aJson);
				
				Iterator<?> keys = json.keys();

				while(keys.hasNext()){
		        String key = (String)keys.next();
		        Object val = json.get(key);
		        
		        if (val instanceof Integer || val instanceof Long)
	            {
			        // Long values are narrowed to int, so 3000000000 becomes -1294967296.
			        param.putInt(key, ((Number) val).intValue());
	            }else if (val instanceof String)
	            {
	            	param.putString(key, (String)val);
	            }
		    }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return param;
	}
	
	
    public static void nativeLogPaymentEvent(String aParams)
    {
    	Bundle params = bundleFromJsonString(aParams);
	    MainActivityBase.shared().getStatisticManager().logPaymentEvent(params);
    }
	
	public void applicationDidEnterBackground()
	{
	}//void applicationDidEnterBackground()
	
	public void applicationWillEnterForeground()
	{
	}//void applicationWillEnterForeground()
	
	public void logLevelUpEvent(int aLevel, String json)
	{
		try{
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			
			JSONObject jsonObj = new JSONObject(json);
			
			Iterator<?> keys = jsonObj.keys();

			while(keys.hasNext()){
				String key = (String)keys.next();
				// A value that cannot be read as an int throws, and neither ElteNix nor Facebook
				// gets the level-up.
				Integer val = jsonObj.getInt(key);
				
				// getInt also accepts numeric strings and truncates fractions, so
				// {"gold":"2","gems":2.7} maps to gold=2 and gems=2.
				map.put(key, val);
			}
			
			ElteNix.levelUp(aLevel, map);
			
			try{
				mFacebookLogger = AppEventsLogger.newLogger(mContext);
				// The level becomes the value-to-sum of "level_up"; the map goes to ElteNix only.
				mFacebookLogger.logEvent("level_up", aLevel);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
	}
	
	public void logTutorialCompleteEvent()
	{
		try{
			ElteNix.customEvent("tutorial_complete");
			try{
				mFacebookLogger = AppEventsLogger.newLogger(mContext);
				mFacebookLogger.logEvent("tutorial_complete");
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}catch(Exception e)
	      {
	    	  e.printStackTrace();
	      }
	}//public void logTutorialCompleteEvent()
	
	private void sendDataToTwoTrackers(Map<String, String> params)
	{
	}
	
	public void logPaymentEvent(Bundle aData)
	{
		try{
			
			// is_sandbox and price may arrive as JSON strings or integers, e.g.
			// {"is_sandbox":0,"price":"0.99"}. A fractional JSON number is dropped from the Bundle,
			// parsing throws and nothing is logged.
			int is_sandbox = Integer.parseInt(String.valueOf(aData.get("is_sandbox")));
			
			// Null when the key is missing or not a String; passed to ElteNix as is.
			String token = aData.getString("token");
			String key = aData.getString("key");
			String price_str = String.valueOf(aData.get("price"));
			// For example, "0.99" parses to 0.99f; widened for BigDecimal below, it becomes
			// 0.9900000095367432.
			float price = Float.parseFloat(price_str);
			
			// The same fixed currency code goes to both ElteNix and Facebook.
			String code = "USD";
			
			// sandbox purchases are not reported to ElteNix
			if (is_sandbox == 0)
			{
				ElteNix.realPayment(token, price, key, code);
			}
			
			// Sent whether or not the purchase is a sandbox one.
			try{
				mFacebookLogger = AppEventsLogger.newLogger(mContext);
				mFacebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(code));
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void logD2DCustomEvent(String aEvent, Bundle aData) {
		try{
			
			// A null Bundle sends the bare event. Otherwise, values other than String, Integer or
			// Long are skipped rather than thrown on, unlike logEvent. Nothing here goes to
			// Facebook.
			if (aData != null)
			{
				CustomEventParams eltenixParams = new CustomEventParams();
				
				Set<String> keys = aData.keySet();
			    Iterator<String> it_key = keys.iterator();
			    
			    while (it_key.hasNext()) {
			        String key = it_key.next();
			        
			    	Object val = aData.get(key);
			    	
			    	if (val instanceof String)
					    eltenixParams.putString(key, (String)val);
			    	else if (val instanceof Integer || val instanceof Long)
			    	{
			    		eltenixParams.putInteger(key, ((Number) val).intValue());
			    	}
			    }
			  
			  ElteNix.customEvent(aEvent, eltenixParams);
			  
			}else
			{
				ElteNix.customEvent(aEvent);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static void nativeLogD2DCustomEvent(String aEvtName)
    {
    	MainActivityBase.shared().getStatisticManager().logD2DCustomEvent(aEvtName, null);
    }
	
	public static void nativeLogD2DCustomEvent2(String aEvtName, String aParamName, String aParamVal)
    {
		Bundle params = new Bundle();
		
		// Builds a Bundle with exactly one String parameter.
		params.putString(aParamName, aParamVal);
		
    	MainActivityBase.shared().getStatisticManager().logD2DCustomEvent(aEvtName, params);
    }
	
	public static void nativeLogD2DCustomEventJson(String aEvtName, String jsonParams)
    {
		// Malformed JSON still yields a non-null, empty Bundle, so the event is sent with an empty
		// parameter set rather than as a bare event.
		Bundle params = bundleFromJsonString(jsonParams);
    	MainActivityBase.shared().getStatisticManager().logD2DCustomEvent(aEvtName, params);
    }
}//public class StatisticsManager
