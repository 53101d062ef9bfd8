package com.dalrodex.utils;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * An HTTP client whose cookies can be read and replaced.
 */
public interface IHttpClient extends HttpClient {

    /**
     * Gives the store whose cookies this client sends and keeps.
     */
    CookieStore getCookieStore();

    void setCookieStore(CookieStore cookieStore);
}
