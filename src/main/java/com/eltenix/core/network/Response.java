/*
 * An HTTP status and reply body; CoreAsyncTask uses code 0 and an empty body for a failed send.
 */
package com.eltenix.core.network;

public class Response {

    private final int responseCode;
    private final String responseMessage;

    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
