/*
 * Wraps a MediaPlayer that draws to a SurfaceView child and keeps its own PlayerState, telling a
 * VideoStateListener of the changes made through setState. setup creates a player and prepares it
 * asynchronously. The prepared, completion and error callbacks move the state, and the playback
 * calls act only in PAUSED or STARTED. While STARTED, a main-thread Runnable reports the position
 * every 250 ms. Whichever of player and surface comes second attaches the display, so either may
 * exist first. release resets to IDLE without telling the listener.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays a video with a MediaPlayer on a SurfaceView. Listeners are called on the main thread.
 * Taps on the view stay on it, so they don't reach what lies beneath.
 */
public class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * This is the period of positionTicker, which gives the callback about four updates a second.
     */
    private static final int POSITION_INTERVAL_MILLIS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;

    private SurfaceHolder surfaceHolder;

    private Uri uri;

    /**
     * Starts at IDLE. PAUSED and STARTED count as prepared, and that gates start, pause, seekTo,
     * getDuration, getCurrentPosition and the volume call.
     */
    private PlayerState state = PlayerState.IDLE;

    private VideoStateListener stateListener;

    private PositionCallback positionCallback;

    private View controlsAnchorView;

    private int bufferPercentage;

    /**
     * Kept so that a volume set before preparation can still be applied in onPrepared.
     */
    private float requestedVolume = 1f;

    /**
     * Reschedules itself only while STARTED, so pause, completion, error or release ends the loop
     * at its next run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.STARTED) {
                return;
            }
            if (positionCallback != null) {
                positionCallback.onPositionChanged(getCurrentPosition(), bufferPercentage, getDuration());
            }
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        setClickable(true);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The view takes the surface lifecycle so it can attach and detach the player's display.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Starts preparing the video; once prepared the view passes through PREPARED to PAUSED.
     */
    public void setup(Uri uri) {
        // Frees any earlier player and stops the ticker, so a second setup doesn't leave the old
        // player running.
        release();
        this.uri = uri;
        // A file: URI counts as fully buffered at once. Any other scheme starts at 0 until
        // onBufferingUpdate reports.
        bufferPercentage = "file".equals(uri.getScheme()) ? 100 : 0;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player.setVolume(requestedVolume, requestedVolume);
                // The listener sees PREPARING to PREPARED, then PREPARED to PAUSED, which is the
                // state start accepts.
                setState(PlayerState.PREPARED);
                setState(PlayerState.PAUSED);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Going back to PAUSED lets start be accepted again, and the ticker stops at its
                // next run.
                setState(PlayerState.PLAYBACK_COMPLETED);
                setState(PlayerState.PAUSED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(PlayerState.ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener as well.
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (stateListener != null) {
                    stateListener.onSizeChanged(width, height);
                }
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            // The surface may already exist; if it doesn't, surfaceCreated attaches it later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            // Any exception from setDataSource, setDisplay or prepareAsync ends in ERROR, and the
            // player object is kept until release.
            setState(PlayerState.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            setState(PlayerState.ERROR);
        }
    }

    private boolean isPrepared() {
        return state == PlayerState.PAUSED || state == PlayerState.STARTED;
    }

    private void setState(PlayerState newState) {
        PlayerState oldState = state;
        state = newState;
        if (controlsAnchorView != null) {
            // Keep-screen-on is set again on every call, on only while STARTED.
            controlsAnchorView.setKeepScreenOn(newState == PlayerState.STARTED);
        }
        // A call that repeats the current state is not passed on to the listener.
        if (oldState != newState && stateListener != null) {
            stateListener.onStateChanged(oldState, newState);
        }
    }

    /**
     * Plays from the current position; does nothing before the video is prepared.
     */
    public void start() {
        if (state != PlayerState.PAUSED) {
            return;
        }
        player.start();
        setState(PlayerState.STARTED);
        // Removing the pending tick first keeps a single ticker loop running. post then runs the
        // first tick on the next main-loop pass.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    public void pause() {
        if (state != PlayerState.STARTED) {
            return;
        }
        player.pause();
        setState(PlayerState.PAUSED);
    }

    public void seekTo(int millis) {
        // A seek made before preparation is dropped, not queued.
        if (isPrepared()) {
            player.seekTo(millis);
        }
    }

    /**
     * In ms; 0 before the video is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * 0 mutes, 1 is full volume.
     */
    public void setRequestedVolume(float volume) {
        requestedVolume = volume;
        // Before preparation only the stored value changes, and onPrepared applies it later.
        if (isPrepared()) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * The video's frame at timeUs (microseconds), option being one of MediaMetadataRetriever's
     * OPTION_ values; null when there is none. Blocks: call it off the main thread.
     */
    public Bitmap getFrame(long timeUs, int option) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Uses its own retriever on the URI from setup, so neither the player nor the state is
            // touched.
            retriever.setDataSource(getContext(), uri);
            return retriever.getFrameAtTime(timeUs, option);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }

    public void setVideoStateChangeListener(VideoStateListener listener) {
        stateListener = listener;
    }

    public void setPositionCallback(PositionCallback callback) {
        positionCallback = callback;
    }

    /**
     * The view the controls are laid over; it keeps the screen on while the video plays.
     */
    public void setControlsAnchorView(View anchorView) {
        controlsAnchorView = anchorView;
    }

    /**
     * Frees the player; the view is IDLE until the next setup.
     */
    public void release() {
        // Pending ticks are dropped before the player goes away.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // The state is set directly rather than through setState, so the listener is not told of
        // this change.
        state = PlayerState.IDLE;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so a later setup can attach it. A player set up before the surface existed gets its
        // display here.
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching stops the player drawing into a destroyed surface. Until the surface returns,
        // playback runs without a display.
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
