/*
 * Callback that receives one VerifyStatus result from a verification.
 */
package com.eltenix.cheat.listener;

import com.eltenix.cheat.consts.VerifyStatus;

public interface OnVerifyListener {
    void onVerify(VerifyStatus status);
}
