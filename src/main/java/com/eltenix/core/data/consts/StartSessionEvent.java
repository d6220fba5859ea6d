/*
 * The only way a session starts; GameSessionMetric records its name.
 */
package com.eltenix.core.data.consts;

public enum StartSessionEvent {
    New
}
