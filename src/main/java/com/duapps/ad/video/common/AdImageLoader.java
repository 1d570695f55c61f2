/*
 * Maps calls that use the option and listener types of the imageloader package onto the SDK's own
 * ImageLoader. One display overload passes no view and forwards each event to the caller's
 * listener. The other drives an ImageView and relies on ImageLoader to set the loaded bitmap,
 * while this class only swaps in the options' resource images.
 */
package com.duapps.ad.video.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.duapps.ad.base.image.ImageLoadListener;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.imageloader.core.DisplayImageOptions;
import com.duapps.ad.imageloader.core.assist.FailReason;
import com.duapps.ad.imageloader.core.listener.ImageLoadingListener;

/**
 * The video ad's image calls, mapped onto the SDK's ImageLoader: the options' loading image is
 * shown while loading and their failure image on failure.
 */
public class AdImageLoader {

    private static AdImageLoader sInstance;

    private AdImageLoader() {
    }

    public static synchronized AdImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new AdImageLoader();
        }
        return sInstance;
    }

    /**
     * Loads the image for the listener alone.
     */
    public void display(String url, DisplayImageOptions options, final ImageLoadingListener listener) {
        // listener must not be null, because every event calls it without a check.
        ImageLoader.getInstance().displayImage(url, null, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String url, View view) {
                // Runs on the caller's thread before the background load begins, because
                // ImageLoader reports the start at once.
                listener.a(url, view);
            }

            @Override
            public void onLoadingFailed(String url, View view, int reason) {
                // The numeric reason is dropped: each failure reaches the listener as a FailReason
                // built with no arguments, so a bad URL, a read failure and a decode failure look
                // the same.
                listener.onLoadingFailed(url, view, new FailReason());
            }

            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                listener.onLoadingComplete(url, view, bitmap);
            }
        });
    }

    public void display(String url, final ImageView imageView, final DisplayImageOptions options) {
        // A resource id of 0 means none is set, and the view keeps what it already shows.
        if (options.getImageOnLoading() != 0) {
            imageView.setImageResource(options.getImageOnLoading());
        }
        ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String url, View view) {
            }

            @Override
            public void onLoadingFailed(String url, View view, int reason) {
                if (options.getImageOnFail() != 0) {
                    imageView.setImageResource(options.getImageOnFail());
                }
            }

            // Nothing to do here, because ImageLoader has already set the bitmap on imageView
            // before it calls this.
            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
            }
        });
    }
}
