package com.duapps.ad.base.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Told of an image load on the main thread.
 */
public interface ImageLoadListener {

    /**
     * The URL is empty or of a kind that isn't loaded (only http, https and file are).
     */
    int FAIL_BAD_URL = 1;

    /**
     * The image could not be read.
     */
    int FAIL_IO_ERROR = 2;

    /**
     * The bytes read are not an image.
     */
    int FAIL_DECODING_ERROR = 3;

    void onLoadingStarted(String url, View view);

    /**
     * reason is one of the FAIL_ codes.
     */
    void onLoadingFailed(String url, View view, int reason);

    void onLoadingComplete(String url, View view, Bitmap bitmap);
}
