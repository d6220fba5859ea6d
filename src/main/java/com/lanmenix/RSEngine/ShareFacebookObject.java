/*
 * Queues ShareFacebookRequest objects and runs them one at a time through the Facebook SDK,
 * logging in first when there is no current access token. setActivity with a non-null activity
 * must come before any login or post, because it initializes the SDK and creates the callback
 * manager. The hosting activity must pass its results to handleActivityResult so the login outcome
 * reaches mLoginCallback. Control runs from addRequestToQueue through doPostRequestFromQueue,
 * optionally a login, and attemptToPost to performRequest on the request. The request then reports
 * back through handleRequestResult or a handleExternal* method, which either starts the next
 * queued request or, on failure or cancel, empties the whole queue.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFacebookObject {

	//FACEBOOK INTERFACE
	String FB_APP_ID;
	

	private Activity activity = null;

	/**
	 * First-in, first-out: new requests go on the end and doPostRequestFromQueue takes index 0.
	 */
	List<ShareFacebookRequest> mPendingRequests = new ArrayList<ShareFacebookRequest>();
	/**
	 * While this is non-null, doPostRequestFromQueue does nothing; this keeps the requests
	 * strictly one at a time.
	 */
	ShareFacebookRequest mRequestBeingProcessed = null;
	
	private CallbackManager mCallbackManager = null;
	
	
	ShareFacebookObject(String appId)
	{
		try
		{
			activity = null;
			FB_APP_ID = appId;
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	void setActivity(Activity newActivity)
	{
		try
		{
			activity = newActivity;
			if (activity != null)
			{
				FacebookSdk.sdkInitialize(activity.getApplicationContext());
				FacebookSdk.setApplicationId(FB_APP_ID);
				// Created once and reused across later setActivity calls; a null activity leaves
				// both SDK setup and this manager untouched.
				if (mCallbackManager == null)
					mCallbackManager = CallbackManager.Factory.create();
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns false when a request that matches by matchRequest is in flight or already queued.
	 * Adding does not start processing; the caller must still trigger doPostRequestFromQueue.
	 */
	public boolean addRequestToQueue(ShareFacebookRequest request)
	{
		
		if (mRequestBeingProcessed != null && mRequestBeingProcessed.matchRequest(request))
			return false;
		
		for (ShareFacebookRequest r : mPendingRequests)
		{
			if (r.matchRequest(request))
			{
				return false;
			}
		}
		
		mPendingRequests.add(request);
		
		return true;
	}
	
	public void doLogout()
	{
		LoginManager.getInstance().logOut();
	}
	
	public AccessToken getAccessToken()
	{
		return AccessToken.getCurrentAccessToken();
	}
	
	protected void doPostRequestFromQueue()
	{
		if (mRequestBeingProcessed == null && mPendingRequests.size() > 0)
		{
			if (AccessToken.getCurrentAccessToken() != null)
			{
				mRequestBeingProcessed = mPendingRequests.remove(0);
				attemptToPost();
			}
			else
			{
				// The head stays queued during login. On success, attemptToPost finds nothing in
				// flight and falls back to doPostRequestFromQueue, which now sees the token and
				// dequeues the head.
				attemptToLogin();
			}
		}
	}
	
	protected void attemptToPost()
	{
		if (mRequestBeingProcessed != null)
		{
			mRequestBeingProcessed.performRequest(activity, this);
		}
		else
		{
			doPostRequestFromQueue();
		}
		
	}
	
	private FacebookCallback<LoginResult> mLoginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			attemptToPost();
		}

		@Override
		public void onCancel() {
			// A login starts only when nothing is in flight, so the queue head is normally the
			// request told about the cancel.
			ShareFacebookRequest r = mRequestBeingProcessed;
			try{
				if (r == null && mPendingRequests.size() > 0)
					r = mPendingRequests.get(0);
				if (r != null)
					r.requestDidCancelLogin(ShareFacebookObject.this);
				
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			clearPengingRequests();
		}

		@Override
		public void onError(FacebookException e) {
			ShareFacebookRequest r = mRequestBeingProcessed;
			if (r == null && mPendingRequests.size() > 0)
				r = mPendingRequests.get(0);
			if (r != null)
				r.requestDidFail(new FacebookRequestError(-1, "login", "login failed"), ShareFacebookObject.this);
			clearPengingRequests();
		}
	};
	
	
	protected void attemptToLogin()
	{
		// Registered again on every login attempt, on the manager created in setActivity.
		LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
		List<String> readPermissions = Arrays.asList("public_profile", "user_friends");
		
		LoginManager.getInstance().logInWithReadPermissions(
				activity, readPermissions);
	}
	
	protected void clearPengingRequests()
	{
		mPendingRequests.clear();
		mRequestBeingProcessed = null;
	}
	
	protected boolean getPosting()
	{
		return (mRequestBeingProcessed != null)? true: false;
	}
	
	protected void setRequestBeingProccessed(ShareFacebookRequest request)
	{
		mRequestBeingProcessed = request;
	}
	
	void handleRequestResult(String requestId, GraphResponse response)
	{
		FacebookRequestError error = response.getError();
		// An error stops the chain and drops every queued request. Success frees the slot and
		// moves on to the next request.
		if (error != null)
		{
			mRequestBeingProcessed.requestDidFail(response.getError(), this);
			clearPengingRequests();
		}
		else
		{
			mRequestBeingProcessed.requestDidLoad("OK", this, response.getJSONObject(), response.getJSONArray());
			mRequestBeingProcessed = null;
			doPostRequestFromQueue();
		}
	}
	
	public void handleExternalRequestLoaded(String requestId, String requestResult, JSONObject data, JSONArray dataArray)
	{
		// Same handling as handleRequestResult, but for requests that produce their own result.
		// Each of these handlers requires a request in flight.
		mRequestBeingProcessed.requestDidLoad(requestResult, this, data, dataArray);
		mRequestBeingProcessed = null;
		doPostRequestFromQueue();
	}
	
	public void handleExternalRequestFailed(String requestId, FacebookRequestError error)
	{
		mRequestBeingProcessed.requestDidFail(error, this);
		clearPengingRequests();
	}
	
	public void handleExternalRequestCancelled(String requestId)
	{
		mRequestBeingProcessed.requestDidCancelLogin(this);
		clearPengingRequests();
	}
	
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns whether the callback manager recognized the result as one of its own, such as a
		// login result.
		return mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	CallbackManager getCallbackManager()
	{
		return mCallbackManager;
	}
}
