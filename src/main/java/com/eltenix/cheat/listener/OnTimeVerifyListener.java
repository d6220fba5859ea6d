/*
 * Callback that receives one TimeStatus result from a time check.
 */
package com.eltenix.cheat.listener;

import com.eltenix.cheat.consts.TimeStatus;

public interface OnTimeVerifyListener {
    void onVerify(TimeStatus status);
}
