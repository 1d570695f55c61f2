/*
 * Makes both startScroll overloads use one duration, scrollDuration, which is 250 ms until
 * setScrollDuration changes it.
 */
package com.duapps.ad.banner;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose every scroll lasts the duration set here.
 */
public class BannerScroller extends Scroller {

    private int scrollDuration = 250;

    public BannerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        scrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The passed duration is dropped: a caller asking for 600 ms still scrolls in
        // scrollDuration.
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}
