/*
 * Holds one HttpProvider, made at class load and shared by every caller.
 */
package com.prilara.sdk.http;

public class HttpManager {

    private static final HttpProvider httpProvider = new HttpProvider();

    public static HttpProvider getHttpProvider() {
        return httpProvider;
    }
}
