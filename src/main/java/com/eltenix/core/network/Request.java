package com.eltenix.core.network;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.security.DTDEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * One HTTP request: the url, its query parameters (sorted, as they are signed) and an optional body.
 */
public class Request {

    private final String url;
    private final TreeMap<String, Object> params = new TreeMap<>();
    private byte[] postData;
    private boolean needSigned;

    public Request(String url) {
        this.url = url;
    }

    /**
     * The balancer's address: the system property "eltenix.balancer.url", else the production one.
     */
    public static String getBalancerUrl() {
        return System.getProperty("eltenix.balancer.url", "https://balancer.eltenix.com/web");
    }

    /**
     * A null value leaves the parameter out.
     */
    public void addParameter(String key, Object value) {
        if (value != null) params.put(key, value);
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public byte[] getPostData() {
        return postData;
    }

    public byte[] getZippedPostData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(postData);
        zip.close();
        return out.toByteArray();
    }

    public void setNeedSigned(boolean needSigned) {
        this.needSigned = needSigned;
    }

    public HttpMethod getHttpMethod() {
        return postData != null ? HttpMethod.POST : HttpMethod.GET;
    }

    /**
     * The url with the parameters as a query; a signed request ends with "s", the signature over
     * the parameters, the unzipped body and the secret key.
     */
    public String getFullUrl() {
        StringBuilder result = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> param : params.entrySet()) {
            result.append(separator).append(param.getKey()).append('=')
                    .append(DTDEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            separator = '&';
        }
        if (needSigned) {
            result.append(separator).append("s=")
                    .append(RequestHelper.getSecret(params, postData, SDKClient.getInstance().getSecretKey()));
        }
        return result.toString();
    }
}
