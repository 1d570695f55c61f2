package com.gallavik.commontools.net;

/**
 * The status and body of an answered request.
 */
public class Response {

    private final int responseCode;

    private final String contentString;

    Response(int responseCode, String contentString) {
        this.responseCode = responseCode;
        this.contentString = contentString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The body as UTF-8 text; "" when there was none.
     */
    public String getContentString() {
        return contentString;
    }
}
