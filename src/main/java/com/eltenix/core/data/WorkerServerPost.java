/*
 * Collects the app version, SDK version and, when given, a config version into a map at
 * construction. Each toJSON call then copies that map into a new JSONObject, and nothing is added
 * to the map after construction.
 */
package com.eltenix.core.data;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.utils.ApplicationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkerServerPost {

    private HashMap<String, Object> dictionary;

    public WorkerServerPost(Context context, String configVersion) {
        dictionary = new HashMap<>();
        dictionary.put("appVersion", ApplicationUtils.getApplicationVersionName(context));
        dictionary.put("sdkVersion", ElteNix.getSdkVersion());
        // A null or empty configVersion leaves the key out entirely rather than sending an empty
        // value.
        if (configVersion != null && !configVersion.equals("")) dictionary.put("configVersion", configVersion);
    }

    public JSONObject toJSON() {
        JSONObject js = new JSONObject();

        try {
            for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
                js.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return js;
    }

}
