package com.duapps.ad.binder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.entity.strategy.NativeAd;

/**
 * Puts an ad's texts into an offer-wall slot.
 */
public class AdTextBinder {

    public static void bindCallToAction(TextView button, String callToAction) {
        button.setText(callToAction);
    }

    /**
     * Shows the ad's points and their unit icon when it has points; hides both when not.
     */
    public static void bindPoints(TextView pointView, ImageView unitView, NativeAd ad) {
        int points = ad.getAdPoints();
        if (points > 0) {
            pointView.setText(String.valueOf(points));
            pointView.setVisibility(View.VISIBLE);
            unitView.setVisibility(View.VISIBLE);
        } else {
            pointView.setVisibility(View.GONE);
            unitView.setVisibility(View.GONE);
        }
    }
}
