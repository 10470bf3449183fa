/*
 * Immutable holder for a response body string as read by HttpProvider.
 */
package com.prilara.sdk.http;

public class UrlResponse {

    private final String body;

    public UrlResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
