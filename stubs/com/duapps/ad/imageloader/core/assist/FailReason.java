/*
 * Stand-in for the repackaged third-party image loader's failure reason (it can't be had here):
 * it carries the ImageLoadListener.FAIL_ code of the SDK's own ImageLoader.
 */
package com.duapps.ad.imageloader.core.assist;

public class FailReason {

    private final int code;

    public FailReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
