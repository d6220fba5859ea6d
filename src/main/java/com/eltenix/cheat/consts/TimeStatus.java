/*
 * Three results of a time check; the example prints the one it receives.
 */
package com.eltenix.cheat.consts;

public enum TimeStatus {
    Valid,
    Forward,
    Rewind
}
