/*
 * Decides whether the SDK may start. Start is refused when a loaded config already exists, the API
 * level is below ICE_CREAM_SANDWICH, the context is null, or either key is null or empty. Each
 * refusal but the first logs an error.
 */
package com.eltenix.core.logic.lifetime;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class SDKChecker {

    public boolean isMayStart(Context context, String appKey, String secretKey, SDKConfig sdkConfig) {
        // A config whose storages are both loaded falls straight through to the final return false
        // with no log.
        if (sdkConfig == null || !sdkConfig.isLoaded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                if (context != null) {

                    if (appKey == null || appKey.equals("")) {
                        Log.e("ElteNix", "Application key is null or empty");
                        return false;
                    }

                    if (secretKey == null || secretKey.equals("")) {
                        Log.e("ElteNix", "Secret key is null or empty");
                        return false;
                    }

                    return true;
                } else {
                    Log.e("ElteNix", "Context is null");
                }
            } else {
                Log.e("ElteNix", "Device api < ICE_CREAM_SANDWICH, sdk take off");
            }
        }
        return false;
    }
}
