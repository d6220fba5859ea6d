/*
 * Gets CoreAsyncTask's Response on the main thread; it may be null.
 */
package com.eltenix.core.network;

public interface OnRequestSend {
    void OnSend(Response response);
}
