/*
 * Callback that receives a single timestamp as a long.
 */
package com.eltenix.cheat.listener;

public interface OnGetTimestamp {
    void getTimestamp(long timestamp);
}
