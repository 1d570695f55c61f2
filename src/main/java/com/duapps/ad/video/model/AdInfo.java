package com.duapps.ad.video.model;

import android.text.TextUtils;
import android.view.View;

import com.duapps.ad.base.LandingPage;

/**
 * A video ad as the full-screen activity shows it.
 */
public class AdInfo {

    /**
     * Told when the user clicks the ad.
     */
    public interface AdActionListener {

        void onClicked();
    }

    public String title;

    public String description;

    public String iconUrl;

    /**
     * The end screen's big image; without one a frame of the video is shown.
     */
    public String coverImageUrl;

    public String ctaText;

    public String landingUrl;

    public String videoUrl;

    /**
     * Where in the video, in ms, the end screen's frame is taken.
     */
    public int keyMillis;

    private View registeredView;

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasCoverImage() {
        return !TextUtils.isEmpty(coverImageUrl);
    }

    /**
     * A click on view opens the landing URL and tells the listener; it replaces any view
     * registered before.
     */
    public void registerView(View view, final AdActionListener listener) {
        release();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingPage.open(v.getContext(), landingUrl);
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
    }

    /**
     * Undoes registerView.
     */
    public void release() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView.setClickable(false);
            registeredView = null;
        }
    }
}
