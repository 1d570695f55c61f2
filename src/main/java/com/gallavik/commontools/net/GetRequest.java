package com.gallavik.commontools.net;

/**
 * A GET whose parameters, when there are any, go into the query string.
 */
public class GetRequest extends Request {

    public GetRequest(String url, RequestParams params) {
        super(url, params);
    }

    @Override
    String getMethod() {
        return "GET";
    }

    @Override
    String getFullUrl() {
        String query = params == null ? "" : params.encode();
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    @Override
    byte[] getBody() {
        return null;
    }
}
