package com.gallavik.commontools;

/**
 * Anything would return after request. No used for now.
 */
public class ResponseData {

    int id;

    public ResponseData() {
    }

}
