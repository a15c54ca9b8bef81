/*
 * Selects the HTTP verb a request's generic send method uses.
 */
package com.galravex.lib.network.common;

/**
 * 请求类型
 */
public enum RequestType {
    GET, POST, DELETE
}
