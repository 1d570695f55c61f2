/*
 * Drives BannerAdView under Robolectric with ads offered to DuNativeAd, checking page contents,
 * description rotation, paging, styles, clicks, closing, empty fills, destroy and reload. Each
 * test gets its own placement number, a 16x16 PNG icon in a temporary folder, and a
 * banner_delay_time value in the duapps_ad_sdk_prefs preferences. The choreographer is paused, and
 * time moves only through runFor, which sleeps in real time and idles the main looper by the same
 * amount, so executor timers and the main-thread messages they post stay in step. runUntil waits
 * on a condition with runFor, and currentPage and the text helpers read whatever page the pager
 * shows.
 */
package com.duapps.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.duapps.ad.DuNativeAd;
import com.duapps.ad.R;
import com.duapps.ad.base.image.BitmapUtils;
import com.duapps.ad.stats.AdStats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    /**
     * Static, so each test in the run gets a different placement starting at 100, keeping offers
     * made under one test's placement apart from another's.
     */
    private static int nextPlacement = 100;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    private int placement;

    private String iconUrl;

    @Before
    public void setUp() throws Exception {
        // frames wait for the clock instead of moving it, as on a device
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Default delay of 1000 ms; the tests that need a page to stay up longer overwrite it with
        // 6000 before loading.
        activity.getSharedPreferences("duapps_ad_sdk_prefs", 0).edit().putInt("banner_delay_time", 1000).commit();
        placement = nextPlacement++;
        File icon = folder.newFile("icon.png");
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                // Left half opaque red, right half opaque blue, so the icon decodes to a real
                // two-colour image.
                image.setRGB(x, y, x < 8 ? 0xFFFF0000 : 0xFF0000FF);
            }
        }
        ImageIO.write(image, "png", icon);
        // A file: URI string, passed to DuNativeAd.offer as the icon URL.
        iconUrl = icon.toURI().toString();
        // Both clocks are sampled together; runFor measures how far the looper clock has fallen
        // behind real time since this moment.
        realStart = System.currentTimeMillis();
        looperStart = SystemClock.uptimeMillis();
    }

    /**
     * Wall-clock time at setUp, paired with looperStart for runFor's catch-up.
     */
    private long realStart;

    private long looperStart;

    /**
     * Lets real time pass for the banner's executor timers while the main looper's clock keeps
     * pace with it, so that the messages they post run when they would on a device.
     */
    private void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Looper time that should have passed minus time that has. With looperStart 1000, 120
            // ms of real time elapsed and uptime now 1100, behind is 20, so the looper idles 20
            // ms. Clamped to zero so the looper is never asked to move back.
            long behind = looperStart + System.currentTimeMillis() - realStart - SystemClock.uptimeMillis();
            // idleFor advances the looper clock and runs every message that falls due within it,
            // including ones posted from executor threads since the last pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(behind, 0)));
        }
    }

    /**
     * Runs as runFor until the condition holds, for at most 8 s.
     */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            runFor(50);
        }
        // Checked once more so a timeout fails the test instead of returning as if the condition
        // held.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean showsTitle(BannerAdView banner, String title) {
        View page = currentPage(banner);
        // A null page means the pager has no current page attached yet.
        return page != null && text(page, R.id.banner_title).equals(title);
    }

    private BannerAdView banner(int adCount) {
        BannerAdView banner = new BannerAdView(activity, placement, adCount);
        activity.setContentView(banner);
        return banner;
    }

    private static View currentPage(BannerAdView banner) {
        BannerAdViewPager pager = banner.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A child counts as the current page when its view id equals the pager's current item
            // index.
            if (pager.getChildAt(i).getId() == pager.getCurrentItem()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The texts the switcher's views take, in order; the switcher sets the line it shows next on
     * the view it is about to bring in.
     */
    private List<String> linesShown(TextSwitcher switcher, long millis) throws Exception {
        List<String> shown = new ArrayList<>();
        // The two children's texts at the start; any later change on either child is logged as one
        // newly shown line.
        String[] last = {text(switcher, 0), text(switcher, 1)};
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runFor(50);
            for (int i = 0; i < 2; i++) {
                // Only a change is recorded, so the first line, already set before sampling
                // starts, never appears in the result.
                if (!text(switcher, i).equals(last[i])) {
                    last[i] = text(switcher, i);
                    shown.add(last[i]);
                }
            }
        }
        return shown;
    }

    private static String text(TextSwitcher switcher, int child) {
        return ((TextView) switcher.getChildAt(child)).getText().toString();
    }

    @Test
    public void showsTheFirstAdRotatesItsDescriptionThenShowsTheNext() throws Exception {
        // A 6 s delay keeps the first ad up for the whole 5.5 s sampling window below, so its
        // description can rotate before the pager moves on.
        activity.getSharedPreferences("duapps_ad_sdk_prefs", 0).edit().putInt("banner_delay_time", 6000).commit();
        DuNativeAd.offer(placement, "Ad one", "line one\nline two\nline three", "Install", iconUrl);
        DuNativeAd.offer(placement, "Ad two", "Short two", "Play", iconUrl);
        BannerAdView banner = banner(2);
        banner.load();
        runUntil(() -> currentPage(banner) != null);
        View page = currentPage(banner);
        TextSwitcher switcher = page.findViewById(R.id.banner_desc_ts);
        List<String> lines = linesShown(switcher, 5500);
        // Each line but the last keeps its newline, as the expected "line two\n" shows; line one
        // was already showing, so only the two later lines appear.
        assertEquals("[line two\n, line three]", lines.toString());

        assertEquals("Ad one", text(page, R.id.banner_title));
        assertEquals("line one\nline two\nline three", text(page, R.id.banner_desc));
        assertEquals("Install", text(page, R.id.banner_btn));
        ImageView icon = page.findViewById(R.id.banner_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
        // The blurred backdrop is a BitmapDrawable, built from the loaded icon.
        assertTrue(page.findViewById(R.id.banner_blur).getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The switch to the second ad is waited for, since it comes only after the 6 s delay set
        // above.
        runUntil(() -> showsTitle(banner, "Ad two"));
        page = currentPage(banner);
        assertEquals(1, ((BannerAdViewPager) banner.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Ad two", text(page, R.id.banner_title));
        assertEquals("Play", text(page, R.id.banner_btn));
        // Stops the banner so its timers do not outlive the test.
        banner.onDestory();
    }

    @Test
    public void stylesApplyToPagesBuiltAfterwardsAndAFailedIconIsHidden() throws Exception {
        DuNativeAd.offer(placement, "Ad one", "Short one", "Install", iconUrl);
        DuNativeAd.offer(placement, "Ad two", "Short two", "Play", "file:///no/such/icon.png");
        BannerAdView banner = banner(2);
        // Styles are set before load, so the first page is built with them.
        banner.setBgStyle(BannerStyle.STYLE_GREEN);
        banner.setCloseStyle(BannerCloseStyle.STYLE_TOP);
        banner.load();

        runUntil(() -> currentPage(banner) != null);
        View page = currentPage(banner);
        Drawable background = page.findViewById(R.id.banner_rl).getBackground();
        // getCurrent unwraps a state-dependent background to the drawable now in use; the green
        // style's colour is 0xFF43A047.
        assertEquals(0xFF43A047, ((ColorDrawable) background.getCurrent()).getColor());
        assertEquals(View.VISIBLE, page.findViewById(R.id.banner_close_top_iv).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.banner_close_bottom_iv).getVisibility());

        // Changed after the first page exists, so only the page built after this call, the second
        // ad's, must show neither close button.
        banner.setCloseStyle(BannerCloseStyle.STYLE_NONE);
        runUntil(() -> showsTitle(banner, "Ad two"));
        View second = currentPage(banner);
        assertEquals(View.GONE, second.findViewById(R.id.banner_close_top_iv).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.banner_close_bottom_iv).getVisibility());
        // The second ad's icon URL names a file that does not exist; the icon is hidden once that
        // load fails, which is asynchronous, hence the wait.
        runUntil(() -> second.findViewById(R.id.banner_icon).getVisibility() == View.GONE);
        banner.onDestory();
    }

    @Test
    public void touchIsReportedAndCloseHidesAndStopsTheBanner() throws Exception {
        DuNativeAd.offer(placement, "Ad one", "Short one", "Install", iconUrl);
        BannerAdView banner = banner(1);
        final List<String> clicks = new ArrayList<>();
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void onBannerClick() {
                clicks.add("banner");
            }

            @Override
            public void onCloseClick() {
                clicks.add("close");
            }
        });
        banner.load();
        runUntil(() -> currentPage(banner) != null);

        // An ACTION_UP at (1, 1) sent to the banner itself is enough to report a banner click.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("[banner]", clicks.toString());

        currentPage(banner).findViewById(R.id.banner_close_bottom_iv).performClick();
        // Lets the work the close click posts run before its effects are checked.
        runFor(100);
        assertEquals("[banner, close]", clicks.toString());
        assertEquals(View.GONE, banner.getVisibility());
        // The stats entry names the placement, so it ties the close to this banner.
        assertEquals("close click, placement " + placement, ShadowLog.getLogsForTag(AdStats.TAG).get(0).msg);

        DuNativeAd.offer(placement, "Ad two", "Short two", "Play", iconUrl);
        // 1.5 s is past the 1 s delay set in setUp; the adapter still holding one ad shows a
        // closed banner takes no new offers.
        runFor(1500);
        assertEquals(1, ((BannerAdViewPager) banner.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void withNoAdsOneFillIsTriedThenTheBannerHidesUntilTheRefill() throws Exception {
        // No offers are made for this placement, so every fill comes back empty.
        BannerAdView banner = banner(2);
        banner.load();
        runUntil(() -> banner.getVisibility() == View.GONE);

        // Exactly two DuNativeAd log entries, so no further fill attempt ran before the banner
        // hid.
        assertEquals(2, ShadowLog.getLogsForTag(DuNativeAd.TAG).size());
        assertEquals(View.GONE, banner.getVisibility());
        boolean refillSet = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BannerAdView")) {
            // Compared verbatim, so any change to the message BannerAdView logs in this case
            // breaks the test.
            refillSet |= item.msg.equals("没有广告了，半小时后再拉取");
        }
        assertTrue(refillSet);
        banner.onDestory();
    }

    @Test
    public void loadAfterDestroyStartsNothing() throws Exception {
        DuNativeAd.offer(placement, "Ad one", "Short one", "Install", iconUrl);
        BannerAdView banner = banner(1);
        // Destroyed before the first load, so load must find the banner stopped.
        banner.onDestory();
        banner.load();
        // 3.5 s spans several 1 s delays, time for any rotation that had started to add a page.
        runFor(3500);

        assertEquals(0, ((BannerAdViewPager) banner.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void aSecondLoadRestartsTheRotationInsteadOfRunningTwo() throws Exception {
        activity.getSharedPreferences("duapps_ad_sdk_prefs", 0).edit().putInt("banner_delay_time", 6000).commit();
        DuNativeAd.offer(placement, "Ad one", "Short one", "Install", iconUrl);
        DuNativeAd.offer(placement, "Ad two", "Short two", "Play", iconUrl);
        BannerAdView banner = banner(2);
        banner.load();
        // Called twice in a row; the second call must replace the first rotation, not add one.
        banner.load();
        runUntil(() -> currentPage(banner) != null);
        runFor(1500);

        // With a 6 s delay, 1.5 s after the first page the adapter must still hold one ad; a
        // second rotation running alongside would show up here.
        assertEquals(1, ((BannerAdViewPager) banner.findViewById(R.id.viewpager)).getAdapter().getCount());
        banner.onDestory();
    }

    @Test
    public void blurMixesNeighbouringColoursAndKeepsFlatAreas() {
        Bitmap bitmap = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 4; y++) {
                bitmap.setPixel(x, y, x < 10 ? Color.RED : Color.BLUE);
            }
        }
        // Radius 2 over a 20x4 bitmap split red and blue at x = 10.
        Bitmap blurred = BitmapUtils.blur(bitmap, 2);

        // Pixels farther than the radius from the colour boundary keep their exact colour.
        assertEquals(Color.RED, blurred.getPixel(0, 1));
        assertEquals(Color.BLUE, blurred.getPixel(19, 1));
        int edge = blurred.getPixel(10, 1);
        // The pixel at the boundary takes in both red and blue.
        assertTrue(Color.red(edge) > 0 && Color.blue(edge) > 0);
        // The source bitmap is unchanged, so blur writes its result to another bitmap.
        assertEquals(Color.RED, bitmap.getPixel(9, 1));
    }
}
