/*
 * Builds IHttpClient instances, each from the int timeout passed in.
 */
package com.dalrodex.utils;

public interface IHttpClientFactory {

    IHttpClient create(int timeout);
}
