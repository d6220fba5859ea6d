/*
 * Four outcomes that an OnVerifyListener receives from a verification.
 */
package com.eltenix.cheat.consts;

public enum VerifyStatus {
    Valid,
    Invalid,
    ServerError,
    InternalError
}
