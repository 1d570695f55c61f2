/*
 * Shows up to six ads in one block inflated from a fixed layout, each slot holding an icon, a
 * title, a call-to-action button and a points label. Icons are sized so that three share the
 * screen width. setData and appendData move ads off the front of the caller's list into the
 * inherited data list, stamp each with a running position reported to AdStats, and set the
 * inherited dirty flag. createView inflates the layout and calls bindViews, which fills the slots
 * only while dirty is set, so setData must come first. onClick hands the tapped slot's ad to
 * onItemClick.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.R;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.binder.AdTextBinder;
import com.duapps.ad.entity.AdEntity;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.DensityUtils;
import com.duapps.ad.stats.AdStats;
import com.duapps.ad.stats.AdStatsEvent;

import java.util.Iterator;
import java.util.List;

/**
 * 六热门栏
 */
public class TopicSixView extends BaseOfferWallView implements View.OnClickListener {
    /**
     * Position for the next ad taken by setData; it begins at 1 and is advanced once per ad.
     */
    private int position = 1;
    public TopicSixView(Context context) {
        super(context);
    }

    /**
     * Also makes setPosOffset the start for the next setData, so blocks placed one after another
     * number their ads in sequence.
     */
    @Override
    public void setPosOffset(int pos) {
        super.setPosOffset(pos);
        position = pos;
    }

    /**
     * An empty data list is refused before inflating, so a block always has at least one ad to
     * show.
     */
    @Override
    public BaseOfferWallView createView() {
        if (data.size() == 0) {
            throw new IllegalArgumentException("The data empty, you should call <setData> before <createView>.");
        }

        // Inflated into this view itself; bindViews searches it for the item ids, so binding
        // before this finds nothing.
        LayoutInflater.from(context).inflate(R.layout.duapps_ad_offer_wall_topic_6, this);

        bindViews();

        return this;
    }

    /**
     * Takes at most six ads from the front of list into data and returns that same list with them
     * removed. Example: ten ads with position 5 leaves four, and the six taken get positions 5 to
     * 10.
     */
    @Override
    public List<NativeAd> setData(List<NativeAd> list) {
        if (list == null || list.size() == 0) {
            throw new IllegalArgumentException("You should not pass empty data to this method.");
        }

        dirty = true;
        // Earlier ads are dropped, but position keeps running from the last call instead of
        // restarting.
        data.clear();

        int counter = 6;
        Iterator<NativeAd> iterator = list.iterator();
        while (iterator.hasNext() && counter > 0) {
            // Every element must be an AdEntity for the cast below to succeed.
            NativeAd ad = iterator.next();
            ((AdEntity)ad).getAdData().position = position;
            // The stamped position is reported at once, as each ad is accepted, before anything is
            // shown.
            AdStats.reportAdPosition(context, new AdStatsEvent(((AdEntity) ad).getAdData()), position);
            data.add(ad);
            // Taking the ad out of the caller's list requires a list whose iterator supports
            // remove.
            iterator.remove();
            counter--;
            position++;
        }

        return list;
    }

    /**
     * Skips all work unless data changed since the last bind, so repeated calls do not reload
     * icons.
     */
    @Override
    public void bindViews() {
        if (!dirty) {
            return;
        }

        dirty = false;

        // All six slots are looked up whatever the data size, and the lookups need the layout
        // inflated by createView.
        View item1 = this.findViewById(R.id.item1);
        ImageView item1_iv = (ImageView) this.findViewById(R.id.item1_iv);
        TextView item1_tv = (TextView) this.findViewById(R.id.item1_tv);
        TextView item1_btn = (TextView) this.findViewById(R.id.item1_btn);
        TextView item1_btn_point = (TextView) this.findViewById(R.id.item1_btn_point);
        ImageView item1_btn_point_unit = (ImageView) this.findViewById(R.id.item1_btn_point_unit);

        View item2 = this.findViewById(R.id.item2);
        ImageView item2_iv = (ImageView) this.findViewById(R.id.item2_iv);
        TextView item2_tv = (TextView) this.findViewById(R.id.item2_tv);
        TextView item2_btn = (TextView) this.findViewById(R.id.item2_btn);
        TextView item2_btn_point = (TextView) this.findViewById(R.id.item2_btn_point);
        ImageView item2_btn_point_unit = (ImageView) this.findViewById(R.id.item2_btn_point_unit);

        View item3 = this.findViewById(R.id.item3);
        ImageView item3_iv = (ImageView) this.findViewById(R.id.item3_iv);
        TextView item3_tv = (TextView) this.findViewById(R.id.item3_tv);
        TextView item3_btn = (TextView) this.findViewById(R.id.item3_btn);
        TextView item3_btn_point = (TextView) this.findViewById(R.id.item3_btn_point);
        ImageView item3_btn_point_unit = (ImageView) this.findViewById(R.id.item3_btn_point_unit);

        View item4 = this.findViewById(R.id.item4);
        ImageView item4_iv = (ImageView) this.findViewById(R.id.item4_iv);
        TextView item4_tv = (TextView) this.findViewById(R.id.item4_tv);
        TextView item4_btn = (TextView) this.findViewById(R.id.item4_btn);
        TextView item4_btn_point = (TextView) this.findViewById(R.id.item4_btn_point);
        ImageView item4_btn_point_unit = (ImageView) this.findViewById(R.id.item4_btn_point_unit);

        View item5 = this.findViewById(R.id.item5);
        ImageView item5_iv = (ImageView) this.findViewById(R.id.item5_iv);
        TextView item5_tv = (TextView) this.findViewById(R.id.item5_tv);
        TextView item5_btn = (TextView) this.findViewById(R.id.item5_btn);
        TextView item5_btn_point = (TextView) this.findViewById(R.id.item5_btn_point);
        ImageView item5_btn_point_unit = (ImageView) this.findViewById(R.id.item5_btn_point_unit);

        View item6 = this.findViewById(R.id.item6);
        ImageView item6_iv = (ImageView) this.findViewById(R.id.item6_iv);
        TextView item6_tv = (TextView) this.findViewById(R.id.item6_tv);
        TextView item6_btn = (TextView) this.findViewById(R.id.item6_btn);
        TextView item6_btn_point = (TextView) this.findViewById(R.id.item6_btn_point);
        ImageView item6_btn_point_unit = (ImageView) this.findViewById(R.id.item6_btn_point_unit);

        // Slot N is filled only when at least N ads are held; empty slots get no listener, so
        // onClick only sees slots that have an ad.
        if (data.size() >= 1) {
            item1.setVisibility(View.VISIBLE);
            item1.setOnClickListener(this);

            setImageViewSize(item1_iv);
            ImageLoader.getInstance().displayImage(data.get(0).getAdIconUrl(), item1_iv);

            item1_tv.setText(data.get(0).getAdTitle());
            AdTextBinder.bindCallToAction(item1_btn, data.get(0).getAdCallToAction());
            AdTextBinder.bindPoints(item1_btn_point, item1_btn_point_unit, data.get(0));
        }

        if (data.size() >= 2) {
            item2.setVisibility(View.VISIBLE);
            item2.setOnClickListener(this);

            setImageViewSize(item2_iv);
            ImageLoader.getInstance().displayImage(data.get(1).getAdIconUrl(), item2_iv);

            item2_tv.setText(data.get(1).getAdTitle());
            AdTextBinder.bindCallToAction(item2_btn, data.get(1).getAdCallToAction());
            AdTextBinder.bindPoints(item2_btn_point, item2_btn_point_unit, data.get(1));
        }

        if (data.size() >= 3) {
            item3.setVisibility(View.VISIBLE);
            item3.setOnClickListener(this);

            setImageViewSize(item3_iv);
            ImageLoader.getInstance().displayImage(data.get(2).getAdIconUrl(), item3_iv);

            item3_tv.setText(data.get(2).getAdTitle());
            AdTextBinder.bindCallToAction(item3_btn, data.get(2).getAdCallToAction());
            AdTextBinder.bindPoints(item3_btn_point, item3_btn_point_unit, data.get(2));
        }

        if (data.size() >= 4) {
            item4.setVisibility(View.VISIBLE);
            item4.setOnClickListener(this);

            setImageViewSize(item4_iv);
            ImageLoader.getInstance().displayImage(data.get(3).getAdIconUrl(), item4_iv);

            item4_tv.setText(data.get(3).getAdTitle());
            AdTextBinder.bindCallToAction(item4_btn, data.get(3).getAdCallToAction());
            AdTextBinder.bindPoints(item4_btn_point, item4_btn_point_unit, data.get(3));
        }

        if (data.size() >= 5) {
            item5.setVisibility(View.VISIBLE);
            item5.setOnClickListener(this);

            setImageViewSize(item5_iv);
            ImageLoader.getInstance().displayImage(data.get(4).getAdIconUrl(), item5_iv);

            item5_tv.setText(data.get(4).getAdTitle());
            AdTextBinder.bindCallToAction(item5_btn, data.get(4).getAdCallToAction());
            AdTextBinder.bindPoints(item5_btn_point, item5_btn_point_unit, data.get(4));
        }

        // Only a full block reaches this last slot.
        if (data.size() >= 6) {
            item6.setVisibility(View.VISIBLE);
            item6.setOnClickListener(this);

            setImageViewSize(item6_iv);
            ImageLoader.getInstance().displayImage(data.get(5).getAdIconUrl(), item6_iv);

            item6_tv.setText(data.get(5).getAdTitle());
            AdTextBinder.bindCallToAction(item6_btn, data.get(5).getAdCallToAction());
            AdTextBinder.bindPoints(item6_btn_point, item6_btn_point_unit, data.get(5));
        }
    }

    /**
     * Sets a square icon side equal to a third of the screen width left after padding, icon
     * margins, spacing and item margins.
     */
    private void setImageViewSize(ImageView imageView) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // With no display metrics the icon keeps its layout size.
        if (metrics == null) {
            return;
        }
        int space = DensityUtils.dip2px(context, 2.0F);
        // Example: width 1080, padding 24, icon margin 6, space 6 (2dp at density 3) and item
        // margin 12 give (1080 - 48 - 36 - 36 - 24) / 3 = 312. The integer division rounds down.
        int size = (metrics.widthPixels
                - getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_6_padding) * 2
                - getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_6_item_icon_margin) * 6
                - space * 6
                - getResources().getDimensionPixelSize(R.dimen.duapps_ad_offer_wall2_topic_6_item_margin) * 2) / 3;
        // Works only when the icon sits in a LinearLayout, as the cast requires.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        lp.width = size;
        lp.height = size;
        imageView.setLayoutParams(lp);
    }

    /**
     * Fills the free slots, up to six in all, from the front of list, and returns the same list
     * without the ads it took.
     */
    @Override
    public List<NativeAd> appendData(List<NativeAd> list) {
        // A full block takes nothing, leaves dirty unchanged and returns the list as it came.
        if (isFull()) {
            return list;
        }
        dirty = true;
        int counter = 6 - data.size();
        Iterator<NativeAd> iterator = list.iterator();
        // Numbering resumes at the offset plus the count already held. Example: posOffset 20 with
        // four ads held gives the two new ads 24 and 25.
        position = posOffset + data.size();
        while (iterator.hasNext() && counter > 0) {
            NativeAd ad = iterator.next();
            ((AdEntity)ad).getAdData().position = position;
            AdStats.reportAdPosition(context, new AdStatsEvent(((AdEntity) ad).getAdData()), position);
            data.add(ad);
            iterator.remove();
            counter--;
            position++;
        }
        return list;
    }

    @Override
    public boolean isFull() {
        // True at six ads, the most that setData and appendData ever hold.
        if (6 > data.size()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // Each slot id is tied to one data index, from item1 as index 0 up to item6 as index 5.
        if (view.getId() == R.id.item1) {
            onItemClick(data.get(0));
        } else if (view.getId() == R.id.item2) {
            onItemClick(data.get(1));
        } else if (view.getId() == R.id.item3) {
            onItemClick(data.get(2));
        } else if (view.getId() == R.id.item4) {
            onItemClick(data.get(3));
        } else if (view.getId() == R.id.item5) {
            onItemClick(data.get(4));
        } else if (view.getId() == R.id.item6) {
            onItemClick(data.get(5));
        }
    }
}
