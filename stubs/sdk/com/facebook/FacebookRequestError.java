// Stand-in for the Facebook SDK's FacebookRequestError.
package com.facebook;

/**
 * Unlike the SDK's, offers no getters.
 */
public class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }
}
