/*
 * Plays a cached rewarded video ad full screen, then reveals an end card made of a cover image
 * over a blurred copy and a call-to-action bar. onCreate reads parameters from the saved bundle or
 * the intent, looks up the AdInfo, builds the end-card views and then the video layer on top of
 * them. Player callbacks drive start and finish events, the progress counter and the percentage
 * milestone reports. The cover comes from its URL or from a captured video frame, and its palette
 * recolours the call-to-action button. Back is ignored until playback has completed and enough
 * resumed time has been counted.
 */
package com.duapps.ad.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.image.BitmapUtils;
import com.duapps.ad.imageloader.core.DisplayImageOptions;
import com.duapps.ad.imageloader.core.assist.FailReason;
import com.duapps.ad.imageloader.core.listener.ImageLoadingListener;
import com.duapps.ad.internal.utils.DensityUtils;
import com.duapps.ad.video.common.AdImageLoader;
import com.duapps.ad.video.manager.AdManager;
import com.duapps.ad.video.model.AdInfo;
import com.duapps.ad.video.utils.BackgroundTask;
import com.duapps.ad.video.utils.EventReporter;
import com.duapps.ad.video.utils.VideoCacheManager;
import com.duapps.ad.video.views.PlayerState;
import com.duapps.ad.video.views.PositionCallback;
import com.duapps.ad.video.views.RoundImageView;
import com.duapps.ad.video.views.VideoControlsView;
import com.duapps.ad.video.views.VideoPlayerView;
import com.duapps.ad.video.views.VideoStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 视频广告全屏播放页面
 */
public class VideoFullScreenActivity extends Activity {
    private final static String LOG_TAG = VideoFullScreenActivity.class.getSimpleName();

    /**
     * Fractions of the duration at which a progress event is sent, in ascending order;
     * buildProgressMarks keeps the ones still ahead of the start point.
     */
    private final static float[] progressRatios = {0.25f,0.5f,0.75f};


    /**
     * Only carried through the bundle in the code shown; it is -1 when no value was supplied.
     */
    private int predefinedOrientation = -1;
    private String uniqueId;
    private AdInfo adInfo;

    /**
     * 模糊半径
     */
    private int blurRadius;

    /**
     * Non-null once the blur has finished; processFrame uses it so the palette and blur work runs
     * at most once, and releaseResources recycles it.
     */
    private Bitmap blurredBitmap;
    private Bitmap frameBitmap;


    /**
     * 是否为竖屏
     */
    private boolean isPortrait;

    /**
     * 播放视频
     */
    private VideoPlayerView videoView;

    private ImageView mainImage;
    private ImageView adCornerImage;
    private ImageView blurBackground;

    private FrameLayout mediaLayout;
    private RelativeLayout videoContainer;
    private LinearLayout landscapeBottomLayout;
    private LinearLayout portraitBottomLayout;
    private FrameLayout rootContainer;
    private RelativeLayout contentContainer;


    /**
     * When true, onVideoPrepared raises skipAfterMillis above the video duration, so back only
     * works after the whole video has been counted.
     */
    private boolean forceWatching;

    /**
     * 可关闭前需播放的毫秒数
     */
    private int skipAfterMillis;

    /**
     * Wall-clock milliseconds spent resumed, summed from elapsedRealtime differences in onPause
     * and isSkipAvailable; it is compared with skipAfterMillis.
     */
    private long playedMillis;


    /**
     * Set when there is no cover URL or the cover failed to load; onVideoPrepared then grabs a
     * frame from the video instead.
     */
    private boolean needsFrameCapture;

    /**
     * Start of the current resumed interval; onResume and isSkipAvailable reset it so no interval
     * is counted twice.
     */
    private long lastResumeTime = SystemClock.elapsedRealtime();

    private Intent intent;

    /**
     * Gate for isSkipAvailable: until the player reports completion, back presses do nothing.
     */
    private boolean playbackCompleted;

    private Button volumeButton;
    private boolean muted;

    private boolean defaultMuted = true;

    /**
     * Player position in milliseconds; onPause saves it and onVideoPrepared seeks to it. The
     * default of 1 starts near the beginning and keeps every progress mark.
     */
    private int resumePosition = 1;

    private String adData;

    /**
     * Resumed-state flag; reportEventWithData drops events while it is false.
     */
    private boolean isResumed;


    /**
     * Default button colours, replaced by palette colours in processFrame when the image has a
     * vibrant or muted swatch.
     */
    private int titleTextColor = Color.WHITE;
    private int vibrantColor = 0xFF44DB5E;
    private int lightVibrantColor = 0xFF33DD4F;

    /**
     * Set just after onVideoPrepared runs, so a late cover-load failure can capture a frame
     * immediately instead of waiting.
     */
    private boolean isPrepared = false;

    /**
     * Handlers consulted by onBackPressed; replayVideo installs one and finishPlayback clears
     * them.
     */
    private List<BackPressHandler> backPressHandlers = new ArrayList<>();

    /**
     * Image loading options shared by the cover image and the call-to-action icon.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .b(R.drawable.ad_icon_bg)
            .a(R.drawable.ad_icon_bg).b(true)
            .a(false)
            .build();

    /**
     * Pending milestones in ascending order; the position callback only checks the first one and
     * removes it once reported.
     */
    private List<ProgressMark> progressMarks = new ArrayList<>();

    /**
     * Order matters: restoreParams may call finish when the ad is unknown, but execution goes on,
     * so initViews and the isFinishing check stop work before setupVideo touches adInfo.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        restoreParams(intent, savedInstanceState);

        playbackCompleted = false;
        isPortrait = getResources().getConfiguration().orientation
                     == Configuration.ORIENTATION_PORTRAIT;

        setContentView(R.layout.video_full_screen);

        mediaLayout = (FrameLayout) findViewById(R.id.media_layout);
        contentContainer = (RelativeLayout) findViewById(R.id.container);
        adCornerImage = (ImageView) findViewById(R.id.ad_corner_image);

        blurRadius = DensityUtils.dip2px(this, 3);
        rootContainer = (FrameLayout) findViewById(R.id.root_container);

        //绑定关闭按钮
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Failures while building the end card are logged and swallowed, so the video can still be
        // set up.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFinishing()) return;
        setupVideo();
    }


    /**
     * The saved bundle wins over the intent, so a recreated activity resumes at its saved
     * position. Both sources store the close delay in seconds and default to 2, which gives 2000
     * ms.
     */
    private void restoreParams(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            //从bundle取值
            predefinedOrientation = savedInstanceState.getInt("predefinedOrientation", -1);
            uniqueId = savedInstanceState.getString("uniqueId");
            skipAfterMillis = savedInstanceState.getInt("skipAfterSeconds", 2) * 1000;
            adData = savedInstanceState.getString("adData");
            forceWatching = savedInstanceState.getBoolean("FORCE_WATCHING", false);
            resumePosition = savedInstanceState.getInt("resumedPos", 1);
            LogHelper.d(LOG_TAG, "bundle oncreate restore：" + resumePosition);
        } else {
            //从intent中取值
            predefinedOrientation = intent.getIntExtra("predefinedOrientation", -1);
            uniqueId = intent.getStringExtra("uniqueId");
            skipAfterMillis = intent.getIntExtra("skipAfterSeconds", 2) * 1000;
            forceWatching = intent.getBooleanExtra("FORCE_WATCHING", false);
            adData = intent.getStringExtra("adData");
            resumePosition = intent.getIntExtra("resumedPos", 1);
            LogHelper.d(LOG_TAG, "intent oncreate：" + resumePosition);
        }
        // Runs after adData is known, because the AdInfo lookup uses that string.
        loadAdData();
    }


    /**
     * AdManager resolves adData to an AdInfo; a null result ends the activity, and callers must
     * check isFinishing before using adInfo.
     */
    private void loadAdData() {
        adInfo = AdManager.getInstance().getAdInfo(adData);
        if (adInfo == null) {
            finish();
        }
    }


    /**
     * The close delay is saved in whole seconds, so it truncates: 2500 ms is stored as 2 and comes
     * back as 2000 ms.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //保存当前activity状态
        outState.putInt("predefinedOrientation", predefinedOrientation);
        outState.putString("uniqueId", uniqueId);
        outState.putInt("skipAfterSeconds", skipAfterMillis / 1000);
        outState.putBoolean("FORCE_WATCHING", forceWatching);
        outState.putString("adData", adData);
        outState.putInt("resumedPos", resumePosition);
    }


    /**
     * 初始视频布局
     */
    private void setupVideo() {
        videoContainer = new RelativeLayout(this);
        videoContainer.setBackgroundColor(Color.BLACK);
        videoContainer.setClipChildren(false);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        videoView = new VideoPlayerView(this);
        int BtnPaddingPx = DensityUtils.dip2px(this, 10);
        int BtnSizePx = DensityUtils.dip2px(this, 32);

        //音量控制
        volumeButton = new Button(this);
        RelativeLayout.LayoutParams paramsVol =
                new RelativeLayout.LayoutParams(BtnSizePx, BtnSizePx);
        paramsVol.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsVol.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsVol.setMargins(BtnPaddingPx, BtnPaddingPx, BtnPaddingPx, BtnPaddingPx);

        // updateVolume uses both volumeButton and videoView, so both must exist before this call.
        muted = defaultMuted;
        updateVolume();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                updateVolume();
            }
        });
        volumeButton.setLayoutParams(paramsVol);
        videoView.setLayoutParams(layoutParams);

        // Only a locally cached file is played; with no cached file the activity finishes before
        // any listener is attached.
        File videoFile = VideoCacheManager.getInstance().getCachedFile(adInfo.getVideoUrl());
        if(videoFile==null){
            finish();
            return;
        }
        String uri = Uri.fromFile(videoFile).toString();
        videoView.setup(Uri.parse(uri));
        LogHelper.d(LOG_TAG, "video uri -> " + uri);

        // The switch is on the state being left, not the one entered: leaving PREPARED triggers
        // start handling, and leaving PLAYBACK_COMPLETED triggers the end card.
        videoView.setVideoStateChangeListener(new VideoStateListener() {
            @Override
            public void onStateChanged(PlayerState oldState, PlayerState newState) {
                switch (oldState) {
                    case PREPARED:
                        onVideoPrepared(newState);
                        isPrepared = true;
                        break;
                    case PLAYBACK_COMPLETED:
                        // Set before finishPlayback, because isSkipAvailable inside it only counts
                        // time once completion is flagged.
                        playbackCompleted = true;
                        reportEventWithData("RVE", null);
                        reportEvent("RVE");
                        finishPlayback();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSizeChanged(int width, int height) {

            }
        });

        final VideoControlsView controls = new VideoControlsView(this);
        RelativeLayout.LayoutParams paramsControls =
                new RelativeLayout.LayoutParams(
                        BtnSizePx, BtnSizePx);
        paramsControls.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsControls.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsControls.setMargins(BtnPaddingPx, BtnPaddingPx, BtnPaddingPx, BtnPaddingPx);

        controls.setLayoutParams(paramsControls);

        videoContainer.addView(videoView);
        videoContainer.addView(volumeButton);
        videoContainer.addView(controls);

        videoView.setControlsAnchorView(videoContainer);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootContainer.addView(videoContainer, params);

        // View updates are posted to the UI thread. For example, position 15000 of 30000 shows 50
        // percent and 15 seconds remaining.
        videoView.setPositionCallback(new PositionCallback() {
            @Override
            public void onPositionChanged(final int position, int bufferPercentage, final int duration) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        int remaining = (duration - position) / 1000;
                        int displayPosition = (int) (position * 100f / duration);
                        controls.updateProgress(displayPosition, remaining);
                    }
                });

                // Only the head mark is tested, so at most one milestone is reported per callback
                // and later ones wait for following ticks.
                if(progressMarks!=null && progressMarks.size()>0){
                    ProgressMark mark = progressMarks.get(0);
                    if(mark.isReached(position,duration)){
                        progressMarks.remove(0);
                        reportProgress(position,duration,mark.threshold);
                    }
                }
            }

        });
    }

    /**
     * Seeks to the saved position first. Start, the start event, the forced-watch delay and any
     * pending frame capture happen only when the player is not already started.
     */
    private void onVideoPrepared(PlayerState newState) {
        LogHelper.d(LOG_TAG, "prepared:" + resumePosition);

        if (resumePosition > 0) {
            videoView.seekTo(resumePosition);
        }

        if (newState != PlayerState.STARTED) {
            videoView.start();
            reportEventWithData("RVS", null);
            reportEvent("RVS");

            // For example, duration 30000 makes the close delay 32000 ms, which cannot be exceeded
            // before the whole video has been counted.
            if (forceWatching) {
                skipAfterMillis = videoView.getDuration() + 2000;
            }

            if (needsFrameCapture) captureFrame();
        }

        // Built on every prepare from the resume point, so milestones already passed are not sent
        // again after a restore.
        buildProgressMarks(resumePosition,videoView.getDuration());
    }

    /**
     * Keeps each ratio above 0.9 times the start fraction. For example, start 12000 of 30000 gives
     * 0.36 and keeps 0.5 and 0.75. Start 24000 gives 0.72, so 0.75 stays and is reported on the
     * first tick. Start 1 keeps all three.
     */
    private void buildProgressMarks(int startPosition,int videoLength) {
        progressMarks.clear();

        float factor = 0.9f;

        float remain = factor * startPosition / videoLength;

        for(float threshold:progressRatios){
            if(remain < threshold){
                progressMarks.add(new ProgressMark(threshold));
            }
        }

    }


    /**
     * Runs on a background task. It clamps the key time into the video, tries up to three nearby
     * frames and hands the result to processFrame.
     */
    private void captureFrame() {
        new BackgroundTask<>().runInBackground(new BackgroundTask.TaskStep<Object>() {
            @Override
            public Object run(Object param) {
                int keyMs = adInfo.keyMillis;
                int duration = videoView.getDuration();
                LogHelper.d(LOG_TAG, "keyMillis->" + keyMs + ",duration->" + duration);
                // For example, keyMillis 40000 with duration 30000 becomes 29000; a value of 0 or
                // less becomes 1000.
                if (keyMs > duration) keyMs = duration - 1000;
                if (keyMs <= 0) keyMs = 1000;
                Bitmap bitmap = videoView.getFrame(keyMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                // isFrameDark only runs on a usable bitmap because of short-circuit evaluation.
                // The retry moves one second: 5000 becomes 4000, and 1500 becomes 2500.
                if (isFrameInvalid(bitmap)
                        || isFrameDark(bitmap)
                        ) {
                    LogHelper.d(LOG_TAG, "frameBitmap 2nd trial");
                    keyMs = keyMs > 2000 ? keyMs - 1000 : keyMs + 1000;
                    bitmap = videoView.getFrame(keyMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                }

                // The third try is made only for a missing or recycled frame, not a dark one. It
                // moves two seconds: 4000 becomes 2000, and 2500 becomes 4500.
                if (isFrameInvalid(bitmap)) {
                    LogHelper.d(LOG_TAG, "frameBitmap 3rd trial");
                    keyMs = keyMs > 3000 ? keyMs - 2000 : keyMs + 2000;
                    bitmap = videoView.getFrame(keyMs * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                }

                LogHelper.d(LOG_TAG, "frameBitmap finally ok? --> " + isFrameInvalid(bitmap));

                // processFrame ignores a null or recycled frame, so a failed capture leaves the
                // end card without images.
                processFrame(bitmap);
                return null;
            }
        }).start();
    }

    private boolean isFrameInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * A light-vibrant colour of black or 0 counts as dark. When there is no such swatch the red
     * fallback comes back, so the frame is not treated as dark.
     */
    private boolean isFrameDark(Bitmap bitmap) {
        Palette palette = Palette.generate(bitmap);
        int vibrantColor = palette.getLightVibrantColor(Color.RED);
        return vibrantColor == Color.BLACK || vibrantColor == 0;
    }

    /**
     * The button picture and the player volume (0 or 1) are kept in step from the single muted
     * flag.
     */
    private void updateVolume() {
        volumeButton.setBackgroundResource(muted ? R.drawable.vol_close : R.drawable.vol_open);
        videoView.setRequestedVolume(muted ? 0 : 1);
    }

    /**
     * Used by both the cover loader and frame capture. Palette extraction runs asynchronously to
     * recolour the button, while blurring runs on a background task and updateBigImage runs on the
     * main thread.
     */
    private void processFrame(final Bitmap frame) {
        if (frame == null || frame.isRecycled()) return;

        if (blurredBitmap == null) {
            frameBitmap = frame;

            Palette.from(frameBitmap).generate(new Palette.PaletteAsyncListener() {
                public void onGenerated(Palette palette) {
                    // Use generated instance
                    Palette.Swatch vibrant = palette.getVibrantSwatch();
                    Palette.Swatch lightVibrant = palette.getLightVibrantSwatch();

                    Palette.Swatch muted = palette.getMutedSwatch();
                    Palette.Swatch lightMuted = palette.getLightMutedSwatch();

                    // Vibrant swatches are preferred and muted ones are the fallback. If neither
                    // exists, the defaults stay in place.
                    if (vibrant != null) {
                        vibrantColor = vibrant.getRgb();
                        titleTextColor = vibrant.getTitleTextColor();
                        if (lightVibrant != null) {
                            lightVibrantColor = lightVibrant.getRgb();
                        }
                    } else if (muted != null) {
                        vibrantColor = muted.getRgb();

                        titleTextColor = muted.getTitleTextColor();

                        if (lightMuted != null) {
                            lightVibrantColor = lightMuted.getRgb();
                        }
                    }

                    // The button exists only once a call-to-action layout has been inflated, hence
                    // the null check.
                    TextView button = (TextView) findViewById(R.id.button);
                    if (button != null) {
                        button.setBackgroundDrawable(createButtonBackground());
                        button.setTextColor(titleTextColor);
                    }
                }
            });

            new BackgroundTask<>().runInBackground(new BackgroundTask.TaskStep<Bitmap>() {
                @Override
                public Bitmap run(Bitmap param) {
                    long start = SystemClock.uptimeMillis();
                    // Written on the background thread; updateBigImage and refreshBigImage later
                    // read it on the main thread.
                    blurredBitmap = BitmapUtils.blur(frame, blurRadius);
                    LogHelper.d(LOG_TAG, "do in back doBlur: consume " + (SystemClock.uptimeMillis() - start));
                    return blurredBitmap;
                }
            }).runOnMainThread(new BackgroundTask.TaskStep<Bitmap>() {
                //主线程执行
                @Override
                public Bitmap run(Bitmap param) {
                    LogHelper.d(LOG_TAG, "do in main updateBigImage");
                    // Destroy released the frame while the blur ran; there is nothing to show.
                    if (frameBitmap == null) return null;
                    updateBigImage(frameBitmap, param, isPortrait);
                    return null;
                }
            }).start();
        } else {
            LogHelper.d(LOG_TAG, "frame image is null");
        }
    }

    /**
     * Both gradients have two equal stops, so they draw solid colours. The pressed state is added
     * first because StateListDrawable uses the first matching entry, and the empty state set
     * matches every state.
     */
    private Drawable createButtonBackground() {
        final GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                             new int[] {
                                                                     vibrantColor, vibrantColor
                                                             });
        normal.setCornerRadius(20);

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                        new int[] {
                                                                lightVibrantColor, lightVibrantColor
                                                        });
        pressed.setCornerRadius(20);

        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[] {
                android.R.attr.state_pressed
        }, pressed);

        drawable.addState(new int[] {}, normal);

        return drawable;
    }

    /**
     * Sizes mainImage to the frame's aspect ratio within the screen area below r.top. For example,
     * 1080x1920 with r.top 60 gives a 1080x1860 area. A 1280x720 frame in portrait becomes
     * 1080x607. A 720x1280 frame gets width 1046, and its height is capped to 1046/1.8 = 581.
     */
    private void updateBigImage(Bitmap frame, Bitmap bluredFrame, boolean isPortrait) {
        // Without a finished blur, only the corner badge is hidden and the layout is left
        // unchanged.
        if (blurredBitmap == null || blurredBitmap.isRecycled()) {
            adCornerImage.setVisibility(View.GONE);
            return;
        }


        blurBackground.setImageBitmap(bluredFrame);
        mainImage.setImageBitmap(frame);
        adCornerImage.setVisibility(View.VISIBLE);
        mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Rect r = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int bgWidth = displayMetrics.widthPixels;
        int bgHeight = displayMetrics.heightPixels - r.top;

        float widthHeightRatio = (float) frame.getWidth() / frame.getHeight();
        float bgWidthHeightRatio = (float) bgWidth / bgHeight;

        // The area is relatively wider than the frame, so height limits the size; portrait frames
        // narrower than 0.8 are then flattened to a 1.8 width-to-height box.
        if (bgWidthHeightRatio > widthHeightRatio) {
            bgWidth = (int) (bgHeight * widthHeightRatio);
            if (isPortrait) {
                if (widthHeightRatio < 0.8f) {
                    //竖屏，执行比例缩放
                    bgHeight = (int) ((bgWidth*1f) / 1.8f);
                }
            }
            FrameLayout.LayoutParams imageLayoutParams =
                new FrameLayout.LayoutParams(bgWidth, bgHeight);
            mainImage.setLayoutParams(imageLayoutParams);
        } else {
            if (isPortrait) {
                if (widthHeightRatio < 0.8f) {
                    //竖屏，执行比例缩放
                    bgHeight = (int) ((bgWidth*1f) / 1.8f);
                }else{
                    bgHeight = (int) (bgWidth / widthHeightRatio);
                }
            }else{
                bgHeight = (int) (bgWidth / widthHeightRatio);
            }
            FrameLayout.LayoutParams imageLayoutParams =
                new FrameLayout.LayoutParams(bgWidth, bgHeight);
            mainImage.setLayoutParams(imageLayoutParams);
        }
        updateMediaLayout(isPortrait);
    }


    /**
     * Portrait pins the media block 60 dp below the top to leave room for the bottom bar;
     * landscape centres it.
     */
    private void updateMediaLayout(boolean isPortrait) {
        //容器
        RelativeLayout.LayoutParams mediaParam =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isPortrait) {
            int margin = DensityUtils.dip2px(this, 60);
            mediaParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mediaParam.setMargins(0, margin, 0, 0);
        } else {
            mediaParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            mediaParam.setMargins(0, 0, 0, 0);
        }
        mediaLayout.setLayoutParams(mediaParam);
    }


    /**
     * Closes the current resumed interval and saves the player position for onSaveInstanceState
     * and the next prepare.
     */
    @Override
    public void onPause() {

        playedMillis += SystemClock.elapsedRealtime() - lastResumeTime;

        isResumed = false;

        if (videoView.getVisibility() == View.VISIBLE && videoView != null) {
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        LogHelper.d(LOG_TAG, "onPause->" + resumePosition);
        super.onPause();
    }

    /**
     * The first resume sends its event only once. A player left paused or idle is restarted, and a
     * completed one is not.
     */
    @Override
    public void onResume() {
        LogHelper.d(LOG_TAG, "onResume->");

        lastResumeTime = SystemClock.elapsedRealtime();
        isResumed = true;

        if (firstResume) {
            reportEvent("RAC");
            reportEventWithData("RAC", null);
            firstResume = false;
        }

        if (videoView.getVisibility() == View.VISIBLE && videoView != null) {
            PlayerState state = videoView.getState();
            if(state == PlayerState.PAUSED || state == PlayerState.IDLE){
                videoView.start();
            }
        }
        super.onResume();
    }

    /**
     * releaseResources runs before the final event is sent.
     */
    @Override
    protected void onDestroy() {

        LogHelper.d(LOG_TAG, "onDestroy->");

        releaseResources();
        reportEvent("RAD");
        super.onDestroy();

    }

    /**
     * The position callback is removed before release so no progress tick reaches a released
     * player. Clearing frameBitmap lets a pending blur step skip its update.
     */
    private void releaseResources() {
        if (videoView != null) {
            videoView.setPositionCallback(null);
            videoView.release();
            videoView = null;
        }
        if (landscapeBottomLayout != null) {
            landscapeBottomLayout.removeAllViews();
        }
        if (adInfo != null) {
            adInfo.release();
        }
        landscapeBottomLayout = null;

        if (portraitBottomLayout != null) {
            portraitBottomLayout.removeAllViews();
        }
        portraitBottomLayout = null;

        rootContainer.removeAllViews();

        if (blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }

        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }


    }

    /**
     * Sent whatever the resumed state, unlike reportEventWithData.
     */
    private void reportEvent(String stage) {
        EventReporter.instance.report(65281, stage, adInfo);
    }

    /**
     * The adData parameter shadows the field of the same name; every call shown passes null.
     */
    private void reportEventWithData(String stage, Object adData) {

        if (!isResumed) return;

        EventReporter.instance
                .report(65283,
                        stage,
                        new EventReporter.EventParams(muted,
                                isPortrait,
                                adData,
                                adInfo)
                );
    }

    /**
     * Sends the milestone fraction with the position and duration that crossed it.
     */
    private void reportProgress(int position,int duration,float times){

        EventReporter.instance.report(65283,
                "PKP",
                new EventReporter.EventParams(
                        muted,
                        isPortrait,
                        position,
                        duration,
                        times,
                        adInfo));
    }

    /**
     * Cleared by onResume after the first resume event has been sent.
     */
    private boolean firstResume = true;
    /**
     * Removes any replay back handler, then slides the video layer left by its own width over 250
     * ms and hides it, uncovering the end card.
     */
    private void finishPlayback() {
        backPressHandlers.clear();
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videoContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(250);
        animation.setInterpolator(new AccelerateInterpolator());
        videoContainer.startAnimation(animation);


        // For example, with forced watching and a 30000 ms video, skip needs 32000 ms; with 29000
        // ms played, 29000 + 2500 is below that and the event is sent.
        if(!isSkipAvailable(2500)){
            reportEventWithData("RVCC", null);
        }
    }

    /**
     * 播放完成后，已播放时长加上 delay 是否超过可关闭时长
     */
    private boolean isSkipAvailable(int delay) {
        if(playbackCompleted) {
            long realtime = SystemClock.elapsedRealtime();
            playedMillis += realtime - lastResumeTime;
            lastResumeTime = realtime;
            return playedMillis + delay > skipAfterMillis;
        }
        return false;
    }

    /**
     * Back does nothing until skip is available. The handler list is copied so a handler can
     * change it, and the call comes before the || so every handler runs even after one intercepts.
     */
    @Override
    public void onBackPressed() {
        if (isSkipAvailable(0)) {
            boolean intercepted = false;
            for (BackPressHandler handler : new ArrayList<>(backPressHandlers)) {
                intercepted = handler.interceptBack() || intercepted;
            }
            if (!intercepted) super.onBackPressed();
        }
    }

    /**
     * Reapplies the orientation-dependent image sizing and swaps in the call-to-action layout for
     * the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogHelper.d(LOG_TAG, "onConfigurationChanged-->" + newConfig);
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

        refreshBigImage();
        refreshCtaLayout();
    }

    private void refreshCtaLayout() {
        setupCtaLayout();
    }

    /**
     * Only resizes once the blur exists; before that, processFrame's main-thread step does the
     * first layout.
     */
    private void refreshBigImage() {
        if (blurredBitmap != null) {
            updateBigImage(frameBitmap, blurredBitmap, isPortrait);
        }
    }

    /**
     * Blank drawables keep the blur layer empty until a frame is ready. mainImage must be found
     * before setupCtaLayout, which sets its background.
     */
    private void initViews() {
        if (isFinishing()) return;
        blurBackground = (ImageView) findViewById(R.id.blur_bg);
        if (blurBackground != null) {
            blurBackground.setBackgroundDrawable(new BitmapDrawable());
            blurBackground.setImageDrawable(new BitmapDrawable());
        }
        findViewById(R.id.replay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replayVideo();
            }
        });
        mainImage = (ImageView) findViewById(R.id.image);


        loadCoverImage();
        setupCtaLayout();
    }

    /**
     * With a cover URL, a load failure falls back to frame capture, either now or when the video
     * is prepared. Without one, capture waits for prepare.
     */
    private void loadCoverImage() {
        if (adInfo.hasCoverImage()) {
            needsFrameCapture = false;
            AdImageLoader.getInstance().display(adInfo.coverImageUrl, imageOptions, new ImageLoadingListener() {
                @Override
                public void a(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Captures a frame now if the video is already prepared, else onVideoPrepared
                    // does.
                    if (isPrepared) captureFrame();
                    else needsFrameCapture = true;
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    processFrame(loadedImage);
                }

                @Override
                public void b(String imageUri, View view) {

                }
            });
        } else {
            needsFrameCapture = true;
        }
    }

    /**
     * Removes the current bar, then reuses the cached layout for this orientation or inflates and
     * binds a new one. A reused bar only needs its button background rebuilt, since palette
     * colours may have changed since it was first bound.
     */
    private void setupCtaLayout() {
        View view = findViewById(R.id.app_info);
        if (view != null) {
            contentContainer.removeView(view);
        }

        boolean useStaticLayout = false;

        mainImage.setBackgroundResource(R.drawable.ad_image_bg);
        LinearLayout appInfoLayout;
        if (isPortrait) {
            if (portraitBottomLayout == null) {
                appInfoLayout = (LinearLayout) View.inflate(this, R.layout.reward_cta_bottom_port, null);
                RelativeLayout.LayoutParams appInfoLayoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                appInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                appInfoLayoutParams.addRule(RelativeLayout.BELOW, R.id.media_layout);
                bindCtaInfo(appInfoLayout, appInfoLayoutParams);
            } else {
                appInfoLayout = portraitBottomLayout;
                useStaticLayout = true;
            }
        } else {
            if (landscapeBottomLayout == null) {
                appInfoLayout = (LinearLayout) View.inflate(this, R.layout.reward_cta_bottom_land, null);
                int height = getResources().getDimensionPixelSize(R.dimen.interstitial_screen_land_content_height);
                RelativeLayout.LayoutParams appInfoLayoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                appInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bindCtaInfo(appInfoLayout, appInfoLayoutParams);
            } else {
                appInfoLayout = landscapeBottomLayout;
                useStaticLayout = true;
            }
        }

        contentContainer.addView(appInfoLayout);

        if (useStaticLayout) {
            TextView button = (TextView) appInfoLayout.findViewById(R.id.button);
            button.setBackgroundDrawable(createButtonBackground());
        }


        // Caches the bar per orientation so a later rotation back reuses it instead of inflating
        // again.
        if (isPortrait) {
            portraitBottomLayout = appInfoLayout;
        } else {
            landscapeBottomLayout = appInfoLayout;
        }

        // Registered again on every call, so clicks on the container are reported as the ad's
        // click event.
        adInfo.registerView(contentContainer, new AdInfo.AdActionListener() {
            @Override
            public void onClicked() {
                reportEvent("RVC");
            }
        });

    }


    /**
     * Fills the bar from adInfo and hides the icon when there is no URL. The id is set to app_info
     * so the next setupCtaLayout can find and remove the bar.
     */
    private void bindCtaInfo(View view, RelativeLayout.LayoutParams appInfoLayoutParams) {
        RoundImageView icon = (RoundImageView) view.findViewById(R.id.icon);
        TextView button = (TextView) view.findViewById(R.id.button);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView desc = (TextView) view.findViewById(R.id.desc);
        String iconUrl = adInfo.iconUrl;
        if (TextUtils.isEmpty(iconUrl)) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setBackgroundResource(R.drawable.ad_icon_bg);
            LogHelper.d(LOG_TAG, "display icon Image: " + iconUrl);
            AdImageLoader.getInstance().display(iconUrl, icon, imageOptions);
        }
        button.setText(adInfo.ctaText);
        button.setTextColor(titleTextColor);
        button.setBackgroundDrawable(createButtonBackground());
        title.setText(adInfo.title);
        desc.setText(adInfo.description);
        view.setLayoutParams(appInfoLayoutParams);
        view.setId(R.id.app_info);
    }

    /**
     * Shows the video layer again and restarts from near the beginning. The installed handler
     * turns back into stopping the replay and sliding the layer away, instead of leaving the
     * activity.
     */
    private void replayVideo() {
        backPressHandlers.clear();
        backPressHandlers.add(new BackPressHandler() {
            @Override
            public boolean interceptBack() {
                videoView.pause();
                finishPlayback();
                return true;
            }
        });
        videoContainer.setVisibility(View.VISIBLE);
        videoView.start();
        videoView.seekTo(1);
    }

    /**
     * Returning true consumes the back press so the activity is not closed.
     */
    public interface BackPressHandler {
        boolean interceptBack();
    }



    /**
     * A milestone counts as reached only strictly past its fraction: 15000 of 30000 is exactly 0.5
     * and does not yet pass 0.5.
     */
    private static class ProgressMark{
        float threshold;
        public ProgressMark(float threshold){
            this.threshold = threshold;
        }

        public boolean isReached(int position, int duration){
            float progress =  position*1f / duration;
            return progress > threshold;
        }
    }
}
