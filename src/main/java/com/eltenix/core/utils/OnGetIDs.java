/*
 * Gets the current device id and the earlier one, null unless a change was noted.
 */
package com.eltenix.core.utils;

public interface OnGetIDs {
    void onGetIDs(String id, String prevId);
}
