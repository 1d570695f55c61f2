package com.duapps.ad.video.views;

/**
 * Told of the playback position, in ms, every quarter second while the video plays.
 */
public interface PositionCallback {

    void onPositionChanged(int position, int bufferPercentage, int duration);
}
