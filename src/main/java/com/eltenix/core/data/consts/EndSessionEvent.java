/*
 * The only way a session ends; GameSessionMetric records its name.
 */
package com.eltenix.core.data.consts;

public enum EndSessionEvent {
    Closed
}
