/*
 * A callback that gets Facebook info as a JSONObject.
 */
package com.eltenix.core.utils.extensions;

import org.json.JSONObject;

public interface OnGetFacebookInfo {
    void onGetInfo(JSONObject info);
}
