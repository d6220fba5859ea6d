package com.lanmenix.RSEngine;

import android.app.Activity;

import com.facebook.FacebookRequestError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request that ShareFacebookObject queues and runs; its result comes back through the object's
 * handle* methods.
 */
public abstract class ShareFacebookRequest {

	public abstract boolean matchRequest(ShareFacebookRequest request);

	public abstract void performRequest(Activity activity, ShareFacebookObject fbObject);

	public abstract void requestDidLoad(String result, ShareFacebookObject fbObject, JSONObject data, JSONArray dataArray);

	public abstract void requestDidFail(FacebookRequestError error, ShareFacebookObject fbObject);

	public abstract void requestDidCancelLogin(ShareFacebookObject fbObject);
}
