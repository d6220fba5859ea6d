package com.eltenix.core.utils.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DTDEncoder {

    /**
     * URL-encodes the value; with an unknown charset the value is returned as it is.
     */
    public static String encode(String value, String charset) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }
}
