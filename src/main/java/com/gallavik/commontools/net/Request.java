package com.gallavik.commontools.net;

/**
 * An HTTP request that RequestClient sends.
 */
public abstract class Request {

    protected final String url;

    protected final RequestParams params;

    protected Request(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    abstract String getMethod();

    /**
     * The URL the request goes to, parameters included where the method puts them there.
     */
    abstract String getFullUrl();

    /**
     * The form-encoded body, or null for a request without one.
     */
    abstract byte[] getBody();
}
