/*
 * Lets a caller switch off swiping between pages; the flag is read on every touch event, so a
 * change takes effect at the next touch.
 */
package com.duapps.ad.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off.
 */
public class BannerAdViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public BannerAdViewPager(Context context) {
        super(context);
    }

    public BannerAdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging off, false is returned and the super call is skipped through &&, so touches
        // go to the children and the pager never begins tracking a drag.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
