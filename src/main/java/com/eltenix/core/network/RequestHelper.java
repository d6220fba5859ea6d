/*
 * Builds a request signature. Each parameter is appended as key=value with no separator, then the
 * raw post body and the secret key, and the whole string is MD5-hashed.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.security.MD5;

import java.util.Map;
import java.util.TreeMap;

public class RequestHelper {

    public static final String TAG = RequestHelper.class.getSimpleName();

    public static String getSecret(TreeMap<String, Object> params, byte[] postData, String secretKey) {
        StringBuilder secretBuilder = new StringBuilder();
        // TreeMap yields keys in ascending order, so {b=2, a=1} always becomes "a=1b=2".
        for (Map.Entry<String, Object> param : params.entrySet()) {
            secretBuilder.append(param.getKey()).append("=").append(param.getValue());
        }

        // The body bytes are decoded with the platform default charset.
        if (postData != null) secretBuilder.append(new String(postData));
        secretBuilder.append(secretKey);

        return MD5.getMD5(secretBuilder.toString());
    }
}
