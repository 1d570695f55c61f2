/*
 * Tests the four- and six-slot offer wall views under Robolectric. setData and appendData take as
 * many ads as there are free slots and return the rest; each ad taken is logged under AdStats.TAG
 * with a position counted from the value given to setPosOffset, then createView or bindViews fills
 * the slots. ads builds numbered ads whose odd members carry points, and assertSlotsShowTheAds
 * checks every shown slot against that numbering and that clicking it starts an ACTION_VIEW intent
 * for that ad's landing URL.
 */
package com.duapps.ad.offerwall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.R;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdEntity;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.stats.AdStats;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OfferWallViewTest {

    /**
     * One row per slot, in slot order: container, icon, title, button, points and points-unit ids;
     * row i belongs to ad i + 1.
     */
    private static final int[][] SLOTS = {
        {R.id.item1, R.id.item1_iv, R.id.item1_tv, R.id.item1_btn, R.id.item1_btn_point, R.id.item1_btn_point_unit},
        {R.id.item2, R.id.item2_iv, R.id.item2_tv, R.id.item2_btn, R.id.item2_btn_point, R.id.item2_btn_point_unit},
        {R.id.item3, R.id.item3_iv, R.id.item3_tv, R.id.item3_btn, R.id.item3_btn_point, R.id.item3_btn_point_unit},
        {R.id.item4, R.id.item4_iv, R.id.item4_tv, R.id.item4_btn, R.id.item4_btn_point, R.id.item4_btn_point_unit},
        {R.id.item5, R.id.item5_iv, R.id.item5_tv, R.id.item5_btn, R.id.item5_btn_point, R.id.item5_btn_point_unit},
        {R.id.item6, R.id.item6_iv, R.id.item6_tv, R.id.item6_btn, R.id.item6_btn_point, R.id.item6_btn_point_unit},
    };

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Ads "Ad 1" .. "Ad n"; odd ones give points.
     */
    private static List<NativeAd> ads(int n) {
        List<NativeAd> ads = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            AdData data = new AdData();
            data.title = "Ad " + i;
            data.callToAction = "Get " + i;
            // Ad 1 gives 10 points, Ad 2 none, Ad 3 gives 30, and so on.
            data.points = i % 2 == 1 ? i * 10 : 0;
            data.landingUrl = "https://ads.example/land/" + i;
            // Icon URLs name files that do not exist, so no slot depends on an icon loading.
            data.iconUrl = "file:///no/icon" + i + ".png";
            ads.add(new AdEntity(data));
        }
        return ads;
    }

    private static List<String> reportedPositions() {
        List<String> positions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdStats.TAG)) {
            positions.add(item.msg);
        }
        return positions;
    }

    /**
     * Checks each shown slot's texts, points and square icon, and that a click opens its ad.
     */
    private void assertSlotsShowTheAds(BaseOfferWallView view, int slots) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < slots; i++) {
            int[] slot = SLOTS[i];
            int n = i + 1;
            assertEquals(View.VISIBLE, view.findViewById(slot[0]).getVisibility());
            assertEquals("Ad " + n, ((TextView) view.findViewById(slot[2])).getText().toString());
            assertEquals("Get " + n, ((TextView) view.findViewById(slot[3])).getText().toString());
            TextView points = view.findViewById(slot[4]);
            int unitVisibility = view.findViewById(slot[5]).getVisibility();
            // Odd ads show their points with the unit; even ads hide both views.
            if (n % 2 == 1) {
                assertEquals(String.valueOf(n * 10), points.getText().toString());
                assertEquals(View.VISIBLE, unitVisibility);
            } else {
                assertEquals(View.GONE, points.getVisibility());
                assertEquals(View.GONE, unitVisibility);
            }
            ImageView icon = view.findViewById(slot[1]);
            int size = icon.getLayoutParams().width;
            assertEquals(size, icon.getLayoutParams().height);
            // Icons are square, and their size times 4 for the four-slot view, or 3 otherwise,
            // must stay under the screen width; on a 480 px screen the six-slot view allows up to
            // 159 px, since 159 * 3 = 477.
            assertTrue(size > 0 && size * (slots == 4 ? 4 : 3) < screenWidth);

            view.findViewById(slot[0]).performClick();
            // Clicking a slot must start an activity; getNextStartedActivity takes the intent from
            // the shadow's queue.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://ads.example/land/" + n, opened.getDataString());
        }
    }

    @Test
    public void topicFourTakesNumbersShowsAndOpensFourAds() {
        TopicFourView view = new TopicFourView(activity);
        // With offset 5, Ad 1 to Ad 4 are logged at positions 5 to 8.
        view.setPosOffset(5);
        List<NativeAd> left = view.setData(ads(6));

        // Of six ads, four fill the slots and the two left, Ad 5 and Ad 6, are returned in order.
        assertEquals(2, left.size());
        assertEquals("Ad 5", left.get(0).getAdTitle());
        assertEquals("[ad position 5: Ad 1, ad position 6: Ad 2, ad position 7: Ad 3, ad position 8: Ad 4]",
                reportedPositions().toString());
        assertTrue(view.isFull());
        activity.setContentView(view.createView());
        assertSlotsShowTheAds(view, 4);
    }

    @Test
    public void topicSixTakesNumbersShowsAndOpensSixAds() {
        TopicSixView view = new TopicSixView(activity);
        view.setPosOffset(1);
        // Seven ads fill six slots and one is returned; with offset 1 the sixth ad is logged at
        // position 6.
        assertTrue(view.setData(ads(7)).size() == 1);

        assertEquals(6, reportedPositions().size());
        assertEquals("ad position 6: Ad 6", reportedPositions().get(5));
        activity.setContentView(view.createView());
        assertSlotsShowTheAds(view, 6);
    }

    @Test
    public void appendFillsOnlyFreeSlotsNumberedAfterTheHeldOnes() {
        TopicFourView view = new TopicFourView(activity);
        view.setPosOffset(5);
        // One ad leaves three slots free, so the view is not full and slot 2 is hidden.
        view.setData(ads(1));
        assertFalse(view.isFull());
        activity.setContentView(view.createView());
        assertEquals(View.GONE, view.findViewById(R.id.item2).getVisibility());

        List<NativeAd> more = ads(5);
        // Three free slots take Ad 1 to Ad 3 of the five and return two; positions continue after
        // the one held ad, 6, 7 and 8, so the fourth log entry is Ad 3 at 8.
        assertEquals(2, view.appendData(more).size());
        assertEquals("ad position 8: Ad 3", reportedPositions().get(3));
        // Rebinds the view already created so the appended ads reach their slots; Ad 3 lands in
        // slot 4.
        view.bindViews();
        assertEquals(View.VISIBLE, view.findViewById(R.id.item4).getVisibility());
        assertEquals("Ad 3", ((TextView) view.findViewById(R.id.item4_tv)).getText().toString());

        assertEquals(2, view.appendData(more).size());
        // The view is full, so this call takes nothing and no further position is logged.
        assertEquals(4, reportedPositions().size());
    }

    @Test
    public void createViewBeforeDataAndEmptyDataThrow() {
        TopicSixView view = new TopicSixView(activity);
        try {
            // Building the view with no data must throw.
            view.createView();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An empty list is rejected rather than leaving every slot empty.
            view.setData(new ArrayList<NativeAd>());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
