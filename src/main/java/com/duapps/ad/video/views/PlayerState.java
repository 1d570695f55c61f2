package com.duapps.ad.video.views;

/**
 * The states of VideoPlayerView. PREPARED and PLAYBACK_COMPLETED are passing states: the view
 * moves on from them to PAUSED at once, so a listener sees each of them entered and left.
 */
public enum PlayerState {
    IDLE, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED, ERROR
}
