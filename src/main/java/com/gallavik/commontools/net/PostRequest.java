/*
 * Keeps the URL as given. With null params the body is an empty but non-null array, so
 * RequestClient still writes the form content type and a zero-length body.
 */
package com.gallavik.commontools.net;

import java.nio.charset.StandardCharsets;

/**
 * A POST whose parameters are sent form-encoded in the body.
 */
public class PostRequest extends Request {

    public PostRequest(String url, RequestParams params) {
        super(url, params);
    }

    @Override
    String getMethod() {
        return "POST";
    }

    @Override
    String getFullUrl() {
        return url;
    }

    @Override
    byte[] getBody() {
        return (params == null ? "" : params.encode()).getBytes(StandardCharsets.UTF_8);
    }
}
