package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.duapps.ad.base.LandingPage;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of the offer wall that takes ads from the wall's list and shows them.
 */
public abstract class BaseOfferWallView extends LinearLayout {

    protected Context context;

    /**
     * The ads this view holds, in slot order.
     */
    protected List<NativeAd> data = new ArrayList<>();

    /**
     * Set when data changed since the last bindViews.
     */
    protected boolean dirty = false;

    /**
     * The position number of this view's first ad in the offer wall.
     */
    protected int posOffset = 1;

    public BaseOfferWallView(Context context) {
        super(context);
        this.context = context;
    }

    public void setPosOffset(int pos) {
        posOffset = pos;
    }

    /**
     * Inflates the view's layout and binds the held ads.
     */
    public abstract BaseOfferWallView createView();

    /**
     * Replaces the held ads with the first ones of list, removing them from it; returns list.
     */
    public abstract List<NativeAd> setData(List<NativeAd> list);

    /**
     * Takes ads from list into the free slots only, removing them from it; returns list.
     */
    public abstract List<NativeAd> appendData(List<NativeAd> list);

    public abstract void bindViews();

    public abstract boolean isFull();

    /**
     * Opens the ad's landing URL.
     */
    protected void onItemClick(NativeAd ad) {
        LandingPage.open(context, ad.getAdLandingUrl());
    }
}
