/*
 * Receives the player view's state changes and the video's size from MediaPlayer.
 */
package com.duapps.ad.video.views;

public interface VideoStateListener {

    void onStateChanged(PlayerState oldState, PlayerState newState);

    void onSizeChanged(int width, int height);
}
