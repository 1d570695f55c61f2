package com.duapps.ad.offerwall.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.duapps.ad.base.LogHelper;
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
        String url = ad.getAdLandingUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.d("BaseOfferWallView", "no activity for " + url);
        }
    }
}
