/*
 * Request picks POST when it carries a body, else GET.
 */
package com.eltenix.core.network;

public enum HttpMethod {
    GET,
    POST
}
