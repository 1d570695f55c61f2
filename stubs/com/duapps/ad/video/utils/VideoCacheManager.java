/*
 * Stand-in for the ad network's video download cache (a closed SDK that can't be had here):
 * nothing is downloaded; a video counts as cached when its URL is a file: URL naming a file that
 * exists.
 */
package com.duapps.ad.video.utils;

import android.net.Uri;

import java.io.File;

public class VideoCacheManager {

    private static final VideoCacheManager INSTANCE = new VideoCacheManager();

    public static VideoCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * The local file of a cached video, or null.
     */
    public File getCachedFile(String url) {
        if (url == null || !url.startsWith("file:")) {
            return null;
        }
        File file = new File(Uri.parse(url).getPath());
        return file.isFile() ? file : null;
    }
}
