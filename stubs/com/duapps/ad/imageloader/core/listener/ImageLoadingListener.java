/*
 * Stand-in for the repackaged third-party image loader's listener (it can't be had here), with
 * the shortened names the video activity implements.
 */
package com.duapps.ad.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.duapps.ad.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {

    /**
     * The load started.
     */
    void a(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    /**
     * The load was cancelled.
     */
    void b(String imageUri, View view);
}
