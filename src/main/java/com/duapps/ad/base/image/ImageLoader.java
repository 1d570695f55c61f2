/*
 * A single shared loader. displayImage reports the start on the caller's thread, then opens and
 * decodes the image on a pool thread. It posts the outcome to the main thread, where the bitmap is
 * set on the view and the listener is told. open picks the source by URL scheme and returns null
 * for any URL it won't load, which becomes FAIL_BAD_URL. Requests run independently of each other,
 * so their results can arrive in a different order from the requests.
 */
package com.duapps.ad.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads http(s) and file images off the main thread and shows them on the main thread.
 */
public class ImageLoader {

    /**
     * Used for both the connect and the read of an http(s) image; a timeout is thrown as an
     * IOException and so reported as FAIL_IO_ERROR.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private static ImageLoader sInstance;

    /**
     * Two worker threads, so at most two images load at once; further requests wait in the pool's
     * queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
    }

    /**
     * synchronized so that two threads calling at the same time cannot each build a loader with
     * its own pool.
     */
    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    public void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, null);
    }

    /**
     * Sets the loaded bitmap on imageView, when one is given, and tells the listener, when one is
     * given, of the start (at once), then of the failure or the completion.
     */
    public void displayImage(final String url, final ImageView imageView,
            final ImageLoadListener listener) {
        if (listener != null) {
            listener.onLoadingStarted(url, imageView);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 0 means no failure; each path below either sets a FAIL_ code or leaves a decoded
                // bitmap.
                int failure = 0;
                Bitmap bitmap = null;
                try {
                    InputStream is = open(url);
                    if (is == null) {
                        failure = ImageLoadListener.FAIL_BAD_URL;
                    } else {
                        // try-with-resources closes the stream after decoding, including when
                        // decoding throws.
                        try (InputStream in = is) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        if (bitmap == null) {
                            failure = ImageLoadListener.FAIL_DECODING_ERROR;
                        }
                    }
                } catch (IOException e) {
                    failure = ImageLoadListener.FAIL_IO_ERROR;
                }
                // Copied into final locals so the posted Runnable can read them.
                final int reason = failure;
                final Bitmap loaded = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap here always comes with a nonzero reason, and on failure
                        // the view is left as it was.
                        if (loaded == null) {
                            if (listener != null) {
                                listener.onLoadingFailed(url, imageView, reason);
                            }
                            return;
                        }
                        if (imageView != null) {
                            imageView.setImageBitmap(loaded);
                        }
                        if (listener != null) {
                            listener.onLoadingComplete(url, imageView, loaded);
                        }
                    }
                });
            }
        });
    }

    /**
     * The image's bytes, or null for a URL that isn't loaded.
     */
    private static InputStream open(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String scheme = Uri.parse(url).getScheme();
        if ("file".equals(scheme)) {
            return new FileInputStream(Uri.parse(url).getPath());
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getInputStream throws an IOException on error responses such as 404, so these are
            // reported as FAIL_IO_ERROR as well.
            return connection.getInputStream();
        }
        // Any other scheme, or a URL with no scheme, is reported as FAIL_BAD_URL.
        return null;
    }
}
