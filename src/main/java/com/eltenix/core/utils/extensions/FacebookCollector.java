/*
 * Fetches the logged-in Facebook user's Graph API profile and hands the parsed JSON to an
 * OnGetFacebookInfo callback asynchronously. The Facebook SDK's AccessToken is reached only
 * through reflection, so no compile-time dependency on it is needed. Any failure before the
 * request, including an absent SDK or no token, is swallowed silently.
 */
package com.eltenix.core.utils.extensions;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.log.CoreLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class FacebookCollector {
    private static FacebookCollector instanse;

    public static FacebookCollector getInstanse() {
        // Lazy singleton without synchronization.
        if (instanse == null) instanse = new FacebookCollector();
        return instanse;
    }

    public void tryToCollectInfo(final OnGetFacebookInfo facebookInfo) {
        try {
            Class<?> classAccessToken = Class.forName("com.facebook.AccessToken");
            Method methodGetCurrent = classAccessToken.getMethod("getCurrentAccessToken");
            // A static method, so it is invoked with a null target. When no user is logged in the
            // token is null, the next line throws, and the outer catch swallows it.
            Object accessToken = methodGetCurrent.invoke(null);

            Method methodGetUserId = accessToken.getClass().getMethod("getUserId");
            String userId = (String) methodGetUserId.invoke(accessToken);

            Method methodGetToken = accessToken.getClass().getMethod("getToken");
            String token = (String) methodGetToken.invoke(accessToken);

            // The base URL can be overridden with the eltenix.graph.url system property. User id
            // and token are appended without encoding.
            Request request = new Request(System.getProperty("eltenix.graph.url", "https://graph.facebook.com/v2.7/") + userId + "/?access_token=" + token);
            new CoreAsyncTask(new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    // Runs when CoreAsyncTask finishes. A body that is not valid JSON is logged
                    // and the callback is not called.
                    try {
                        JSONObject fb = new JSONObject(response.getResponseMessage());
                        facebookInfo.onGetInfo(fb);
                    } catch (Exception e) {
                        CoreLog.e("ElteNix", e.toString());
                    }
                }
            }).execute(request);
        } catch (Exception ex) {
            //Nothing to do
        }
    }
}
