/*
 * Shows a rotating banner of native ads and drives the rotation with timers. After construction,
 * load() starts a single-thread executor that runs AdFetchTask, first after 3000 ms and then
 * delayTime ms after each run ends. Each run either takes a cached ad, asks the loader to fill
 * once more, or gives up: it hides the banner and keeps retrying every half hour. Executor threads
 * never touch views. They post numbered messages to messageHandler, which appends pages to the
 * ViewPager, cycles the description lines in a TextSwitcher, and shows or hides the view.
 * onDestory sets destroyed and shuts down all three executors, and no new rotation or switcher
 * timer starts after that.
 */
package com.duapps.ad.banner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.duapps.ad.DuClickCallback;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.R;
import com.duapps.ad.banner.view.BannerPageTransformer;
import com.duapps.ad.banner.view.ShimmerLJYFrameLayout;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.SharedPrefsUtils;
import com.duapps.ad.base.image.BitmapUtils;
import com.duapps.ad.base.image.ImageLoadListener;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.internal.utils.DensityUtils;
import com.duapps.ad.stats.AdStats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 轮播ad显示view
 */

public class BannerAdView extends RelativeLayout {

    private BannerAdViewPager bannerPager;
    private TextSwitcher descSwitcher;
    // 轮播desc text view
    private TextView descSwitcherView;
    private TextView descTextView;
    //轮播广告desc分隔后字符串集合
    private ArrayList<String> descList;
    private ImageView closeButton;
    private int placementId;
    private int adCount;
    private Context context;
    //轮播间隔时间
    private int delayTime = 10000;
    private BannerPagerAdapter pagerAdapter;
    private ScheduledExecutorService autoPlayExecutor;
    private ScheduledExecutorService switcherExecutor;
    private ScheduledExecutorService reloadExecutor;
    /**
     * The adapter is handed this same list instance and reads it directly. setupPager clears it
     * rather than replacing it, so pages always reflect what addAd appends.
     */
    private List<DuNativeAd> nativeAds = new ArrayList<DuNativeAd>();
    /**
     * Grows by one per description swap and is taken modulo the line count. It goes back to 0 only
     * in clearDescList.
     */
    private int switcherCount = 0;
    /**
     * Allows exactly one extra fill() per empty streak. A cache hit resets it, and so does
     * startAutoPlay.
     */
    private int retryCount = 0;
    private DuNativeAd nativeAd;
    private BannerStyle bgStyle = BannerStyle.STYLE_BLUE;
    private BannerCloseStyle closeStyle = BannerCloseStyle.STYLE_BOTTOM;
    private OnBannerClickListener bannerClickListener;
    /**
     * Cleared by message 4. The delayed show (message 5) then leaves the view gone, even if it was
     * queued before the hide.
     */
    private boolean visible = true;
    // 轮播desc text是否paused
    private boolean switcherPaused = false;
    // 轮播自身是否已经destroyed
    private boolean destroyed = false;

    /**
     * The page view built most recently by instantiateItem. addAd binds the newest ad's clicks to
     * this view, not to the page at that ad's position.
     */
    private View itemView;

    public BannerAdView(Context context, int placementId, int adCount) {
        super(context);
        this.context = context;
        this.placementId = placementId;
        this.adCount = adCount;
        initAd();
    }

    public BannerAdView(Context context, AttributeSet attrs, int placementId, int adCount) {
        super(context, attrs);
        this.context = context;
        this.placementId = placementId;
        this.adCount = adCount;
        initAd();
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr, int placementId, int adCount) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.placementId = placementId;
        this.adCount = adCount;
        initAd();
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int placementId, int adCount) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.placementId = placementId;
        this.adCount = adCount;
        initAd();
    }

    /**
     * When the loader already has a cached ad at construction, no layout is inflated here.
     * startAutoPlay does it later, because pagerAdapter is still null then.
     */
    private void initAd() {
        //初始化ad
        nativeAd = new DuNativeAd(context, placementId, adCount);
        if (nativeAd != null && !nativeAd.isHasCached()) {
            nativeAd.fill();
            inflateLayout();
            setupPager();
        }

        if (nativeAd != null) {
            // The callback is attached to the loader object. Ads taken from its cache get the same
            // callback in addAd.
            nativeAd.setProcessClickCallback(clickCallback);
        }
    }

    /**
     * inflate主布局
     */
    private void inflateLayout() {
        View bannerView = LayoutInflater.from(context).inflate(R.layout.duapps_ad_banner_layout, null);
        bannerPager = (BannerAdViewPager) bannerView.findViewById(R.id.viewpager);
        //轮播不允许手动翻页
        bannerPager.setPagingEnabled(false);
        addView(bannerView);
    }

    /**
     * Runs on the handler thread for message 1. It appends the ad and rebuilds the pages. The
     * newest ad is bound to itemView's banner_rl, and the pager jumps to the last page.
     */
    private void addAd(Message msg) {
        DuNativeAd duAd = (DuNativeAd) msg.obj;
        nativeAds.add(duAd);
        pagerAdapter.notifyDataSetChanged();
        //广告数据有变化，重新注册
        if (nativeAds != null && nativeAds.size() > 0 && itemView != null && clickCallback != null) {
            DuNativeAd newDuAd = nativeAds.get(nativeAds.size() - 1);
            if (newDuAd != null) {
                newDuAd.registerViewForInteraction(itemView.findViewById(R.id.banner_rl));
                newDuAd.setProcessClickCallback(clickCallback);
            }
        }

        // With one ad the target is index 0; with three ads it is index 2. The pager animates
        // there with the custom scroller set in setupPager.
        bannerPager.setCurrentItem(nativeAds.size() - 1);
    }

    /**
     * 设置viewpager相应属性
     */
    private void setupPager() {
        //每次重新设置，先清空
        bannerPager.removeAllViews();
        // Clears the list in place so the adapter created next shares it, and the pager starts
        // with zero pages.
        nativeAds.clear();
        pagerAdapter = new BannerPagerAdapter(nativeAds, bannerPager);
        bannerPager.setAdapter(pagerAdapter);
        bannerPager.setCurrentItem(0);
        //滑动动效
        bannerPager.setPageTransformer(true, new BannerPageTransformer());
        //设置滑动时间为3000ms
        setScrollDuration(bannerPager, 3000);
    }

    public void load() {
        //开始轮播时执行该方法
        startAutoPlay();
    }

    /**
     * Read only in instantiateItem, so it affects pages built after the call. A null style throws
     * NullPointerException from the switch.
     */
    public void setBgStyle(BannerStyle style) {

        switch (style) {
            case STYLE_BLUE:
                bgStyle = BannerStyle.STYLE_BLUE;
                break;
            case STYLE_GREEN:
                bgStyle = BannerStyle.STYLE_GREEN;
                break;
            default:
                bgStyle = BannerStyle.STYLE_BLUE;
                break;
        }
    }

    /**
     * Like setBgStyle, it applies to pages built afterwards. STYLE_NONE hides both close icons.
     */
    public void setCloseStyle(BannerCloseStyle style) {
        switch (style) {
            case STYLE_TOP:
                closeStyle = BannerCloseStyle.STYLE_TOP;
                break;
            case STYLE_BOTTOM:
                closeStyle = BannerCloseStyle.STYLE_BOTTOM;
                break;
            case STYLE_NONE:
                closeStyle = BannerCloseStyle.STYLE_NONE;
                break;
            default:
                closeStyle = BannerCloseStyle.STYLE_BOTTOM;
                break;
        }
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        bannerClickListener = listener;
    }

    /**
     * desc text轮播
     */
    private void setupSwitcher(TextSwitcher ts, final String desc) {
        descSwitcher = ts;
        // TextSwitcher asks the factory for its two child views. Each child starts with desc, and
        // descSwitcherView ends up referring to the last one created, which message 2 later splits
        // into lines.
        descSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                descSwitcherView = new TextView(context);
                descSwitcherView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                descSwitcherView.setTextColor(getResources().getColor(R.color.banner_desc_text_color));
                descSwitcherView.setMaxLines(1);
                descSwitcherView.setText(desc);
                return descSwitcherView;
            }
        });

        descSwitcher.setInAnimation(context, R.anim.banner_enter_bottom);
        descSwitcher.setOutAnimation(context, R.anim.banner_leave_top);

    }


    /**
     * Forwards the loader's click lifecycle to messageHandler as messages 6 and 7, so any reaction
     * runs on the handler thread.
     */
    private DuClickCallback clickCallback = new DuClickCallback() {

        @Override
        public void onPreClick() {
            Message message = Message.obtain();
            message.what = 6;
            messageHandler.sendMessage(message);
        }

        @Override
        public void onFinish() {
            Message message = Message.obtain();
            message.what = 7;
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Resets retries and visibility and stops a rotation already running, then fetches 3000 ms
     * after start and again delayTime ms after each run finishes. Message 3 also calls this for
     * the half-hourly refill.
     */
    private synchronized void startAutoPlay() {
        LogHelper.d("BannerAdView", "autoPlay");
        retryCount = 0;
        visible = true;
        // Null only when initAd found a cached ad and skipped building the layout.
        if (pagerAdapter == null) {
            inflateLayout();
            setupPager();
        }

        delayTime = SharedPrefsUtils.getLogBannerDelayTime(context);
        // Shuts down any earlier rotation first, so at most one AdFetchTask schedule exists at a
        // time. The reload executor is left running.
        stopAutoPlay();
        // destroy后不允许再次开始轮播
        if (!destroyed) {
            autoPlayExecutor = Executors.newScheduledThreadPool(1);
            // The first fetch comes 3000 ms after this call. Because the delay is fixed, each
            // later fetch comes delayTime ms after the previous run returns.
            autoPlayExecutor.scheduleWithFixedDelay(new AdFetchTask(), 3000, delayTime, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 将view的textview分割成多个string
     */
    private List<String> splitLines(TextView view) {
        List<String> list = new ArrayList<String>();
        if (view != null) {
            // Without a Layout (the view is not laid out yet) the result is an empty list, and
            // message 2 will try again on its next tick.
            Layout layout = view.getLayout();
            int lineCount = view.getLineCount();
            StringBuilder textBuilder = new StringBuilder(view.getText().toString());
            if (layout != null && textBuilder != null) {
                for (int i = 0; i < lineCount; i++) {
                    // Each wrapped display line becomes one string, cut at the Layout's start and
                    // end offsets. For example, "abcdefgh" wrapped every 4 characters yields
                    // "abcd" and "efgh".
                    list.add(textBuilder.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString());
                }
            }
        }
        return list;
    }

    /**
     * 设置滑动时间
     */
    private void setScrollDuration(ViewPager pager, int duration) {
        try {
            // Replaces ViewPager's private scroller field with a BannerScroller that uses an
            // overshoot interpolator. If the field is missing or inaccessible, the stack trace is
            // printed and the default scroller stays in use.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            BannerScroller scorller = new BannerScroller(pager.getContext(), new OvershootInterpolator(0.6f));
            mScroller.set(pager, scorller);
            // The duration is set on the instance already installed in the pager, so the order of
            // these two steps does not matter.
            scorller.setScrollDuration(duration);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 延迟3s显示
     */
    private void scheduleShow() {
        // Shows the view 3000 ms after a new ad is added, unless message 4 has cleared visible
        // before then.
        Message msg = Message.obtain();
        msg.what = 5;
        messageHandler.sendMessageDelayed(msg, 3000);
    }

    /**
     * 开启desc text面板轮播
     */
    private synchronized void startSwitcherTimer() {
        // Shuts down any earlier switcher, so only one description timer posts messages.
        if (switcherExecutor != null) {
            switcherExecutor.shutdown();
            switcherExecutor = null;
        }

        if (!destroyed) {
            switcherExecutor = Executors.newScheduledThreadPool(1);
            // The task fires at once and then every 3000 ms. Each run posts message 2 for 2000 ms
            // later, so swaps happen at about 2 s, 5 s, 8 s and so on.
            switcherExecutor.scheduleWithFixedDelay(new SwitcherTask(), 0, 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * desc text切换轮播线程
     */
    private class SwitcherTask implements Runnable {

        @Override
        public void run() {
            // Only posts a message. The text swap itself must run on the handler's thread because
            // it changes views.
            messageHandler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    private void clearDescList() {
        // Empties the lines of the previous ad and blanks both switcher texts. The next message 2
        // then splits the new ad's description afresh.
        descList.clear();
        descList = null;
        descSwitcher.setText("");
        descSwitcherView.setText("");
        switcherCount = 0;
    }

    /**
     * destroy
     */
    public void onDestory() {
        //设置标志位为destroyed
        destroyed = true;

        // destroyed is already true, so stopping here cannot be undone by a later startAutoPlay or
        // startSwitcherTimer. Both check the flag before scheduling.
        stopAutoPlay();

        stopSwitcherTimer();

        stopReloadTimer();
    }

    private void stopReloadTimer() {
        if (reloadExecutor != null) {
            reloadExecutor.shutdown();
            reloadExecutor = null;
        }
    }

    private synchronized void stopAutoPlay() {
        if (autoPlayExecutor != null) {
            autoPlayExecutor.shutdown();
            autoPlayExecutor = null;
        }
    }

    private synchronized void stopSwitcherTimer() {
        switcherPaused = true;
        if (switcherExecutor != null) {
            switcherExecutor.shutdown();
            switcherExecutor = null;
        }
    }

    /**
     * Created with no Looper, so it runs on the looper of the thread that built this view. Message
     * 1 adds an ad, 2 swaps the description line, 3 restarts rotation, 4 hides, and 5 shows after
     * a delay.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //清除设置项
                if (descList != null && descList.size() > 0) {
                    // A new ad is arriving, so the previous ad's split lines are dropped.
                    clearDescList();
                }
                addAd(msg);
                // Stopping sets switcherPaused, and startSwitcherTimer does not clear it. The
                // first multi-line swap therefore sees the flag and restarts the timer once more.
                stopSwitcherTimer();
                startSwitcherTimer();
                scheduleShow();
            } else if (msg.what == 2) {
                //轮换描述文字
                if (descList == null || (descList != null && descList.size() <= 0)) {
                    // Splits lazily on the first tick after an ad arrives, because the text only
                    // has a Layout once the switcher's view has been measured.
                    descList = (ArrayList<String>) splitLines(descSwitcherView);
                }
                if (descList != null && descList.size() > 0) {
                    LogHelper.d("BannerAdView", "mSwitcherCount:" + switcherCount + ",mDescStrList.size():" + descList.size());
                    switcherCount++;
                    if (descList.size() > 1) {
                        if (descSwitcher != null) {
                            descSwitcher.setText(descList.get(switcherCount % descList.size()));
                        }
                        if (switcherPaused) {
                            switcherPaused = false;
                            startSwitcherTimer();
                        }
                    } else {
                        // A description that fits on one line needs no cycling, so the timer is
                        // shut down.
                        stopSwitcherTimer();
                    }
                }

            } else if (msg.what == 3) {
                LogHelper.d("BannerAdView", "refill ad");
                // Posted by RefillTask every half hour after the ads run out. It resets retries
                // and visibility and schedules fetching again.
                startAutoPlay();
            } else if (msg.what == 4) {
                // Clearing visible as well stops a pending message 5 from showing the banner
                // again.
                visible = false;
                setVisibility(View.GONE);

            } else if (msg.what == 5) {
                //等待一段时间再去展示;
                if (visible) {
                    setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 7) {
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        // Any gesture that ends in ACTION_UP anywhere inside the banner reports onBannerClick
        // before children get the event. A tap on the close icon therefore calls onBannerClick and
        // then onCloseClick.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (bannerClickListener != null) {
                    bannerClickListener.onBannerClick();
                }
                break;
        }

        // The event is still passed on, so child click listeners and ad click tracking work as
        // usual.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * viewpager adapter
     */
    private class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {

        /**
         * ads is the same list as nativeAds, so getCount follows addAd without being copied.
         */
        List<DuNativeAd> ads = null;
        ViewPager pager = null;

        BannerPagerAdapter(List<DuNativeAd> ads, ViewPager pager) {
            this.ads = ads;
            this.pager = pager;
        }

        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DuNativeAd nativeAdDataRef = ads.get(position);
            if (nativeAdDataRef != null) {
                // Besides building the page, this sets the outer fields itemView, closeButton and
                // descTextView, so they always refer to the page created last.
                itemView = LayoutInflater.from(context).inflate(R.layout.duapps_ad_banner_item, null);
                RelativeLayout itemBg = (RelativeLayout) itemView.findViewById(R.id.banner_rl);
                //不同使用背景颜色
                if (bgStyle == BannerStyle.STYLE_GREEN) {
                    itemBg.setBackgroundResource(R.drawable.banner_ad_green_bg_selector);
                } else {
                    itemBg.setBackgroundResource(R.drawable.banner_ad_bg_selector);
                }
                if (closeStyle == BannerCloseStyle.STYLE_TOP) {
                    closeButton = (ImageView) itemView.findViewById(R.id.banner_close_top_iv);
                    closeButton.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.banner_close_bottom_iv).setVisibility(View.GONE);
                } else if (closeStyle == BannerCloseStyle.STYLE_NONE) {
                    closeButton = (ImageView) itemView.findViewById(R.id.banner_close_top_iv);
                    closeButton.setVisibility(View.GONE);
                    itemView.findViewById(R.id.banner_close_bottom_iv).setVisibility(View.GONE);
                } else {
                    closeButton = (ImageView) itemView.findViewById(R.id.banner_close_bottom_iv);
                    closeButton.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.banner_close_top_iv).setVisibility(View.GONE);
                }
                // The close icon chosen by closeStyle gets the listener, and for STYLE_NONE it is
                // hidden.
                closeButton.setOnClickListener(closeClickListener);
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.banner_icon);
                TextView title = (TextView) itemView.findViewById(R.id.banner_title);
                descTextView = (TextView) itemView.findViewById(R.id.banner_desc);
                TextView btn = (TextView) itemView.findViewById(R.id.banner_btn);
                //底部模糊背景
                final View bottomBg = itemView.findViewById(R.id.banner_blur);

                descTextView.setMovementMethod(ScrollingMovementMethod.getInstance());


                TextSwitcher textSwitcher = (TextSwitcher) itemView.findViewById(R.id.banner_desc_ts);
                ShimmerLJYFrameLayout shimmerFrameLayout = (ShimmerLJYFrameLayout) itemView.findViewById(R.id.banner_shimmer);
                shimmerFrameLayout.setDuration(2000);
                shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
                ImageLoader.getInstance().displayImage(nativeAdDataRef.getIconUrl(), imageView, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String url, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String url, View view, int reason) {
                        imageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                        imageView.setVisibility(View.VISIBLE);
                        try {
                            // The icon bitmap is blurred with a radius of 8 dp in pixels. If
                            // blurring throws, the unblurred icon is used as the bottom
                            // background.
                            bitmap = BitmapUtils.blur(bitmap, DensityUtils.dip2px(context, 8.0f));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bottomBg.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    }
                });
                title.setText(nativeAdDataRef.getTitle());
                descTextView.setText(nativeAdDataRef.getShortDesc());
                btn.setText(nativeAdDataRef.getCallToAction());
                setupSwitcher(textSwitcher, nativeAdDataRef.getShortDesc());

                shimmerFrameLayout.startShimmerAnimation();
                shimmerFrameLayout.setOnClickListener(this);
                // Each page's root view takes its adapter position as its id.
                itemView.setId(position);
                container.addView(itemView);

                return itemView;
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as moved makes notifyDataSetChanged rebuild all pages, so new
            // style settings and the new itemView apply.
            return POSITION_NONE;
        }

        @Override
        public void onClick(View v) {
        }
    }


    private class RefillTask implements Runnable {

        @Override
        public void run() {
            // Posts message 3 for 2000 ms later, and the handler then calls startAutoPlay on its
            // own thread.
            messageHandler.sendEmptyMessageDelayed(3, 2000);
        }

    }

    /**
     * 轮播ad重新流拉取线程
     */
    private class AdFetchTask implements Runnable {

        @Override
        public void run() {
            if (nativeAd == null) {
                LogHelper.d("BannerAdView", "nativeAd==null");
            }
            // Runs on the executor thread. A hit resets the retry budget and sends the ad to the
            // handler as message 1, because views cannot be changed from this thread.
            if (nativeAd != null && nativeAd.isHasCached()) {
                //拉取成功
                retryCount = 0;
                DuNativeAd sAd = nativeAd.getCacheAd();
                if (sAd != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = sAd;
                    messageHandler.sendMessage(msg);
                }
            } else if (retryCount < 1 && nativeAd != null) {
                //拉取失败
                LogHelper.d("BannerAdView", "拉取广告");
                retryCount++;
                // On the first miss it asks the loader to fill. The next run, delayTime ms later,
                // checks the cache again.
                nativeAd.fill();
            } else if (nativeAd != null) {
                //没有广告
                //停止轮播
                stopAutoPlay();
                //停止text轮播
                stopSwitcherTimer();
                if (!destroyed) {
                    if (reloadExecutor == null) {
                        LogHelper.d("BannerAdView", "没有广告了，半小时后再拉取");
                        reloadExecutor = Executors.newScheduledThreadPool(1);
                        // Created once and kept across restarts: the first tick is after 30
                        // minutes (1800000 ms), and later ticks are 30 minutes after each run.
                        reloadExecutor.scheduleWithFixedDelay(new RefillTask(), 1800000, 1800000, TimeUnit.MILLISECONDS);
                    }
                    Message msg = Message.obtain();
                    msg.what = 4;
                    messageHandler.sendMessage(msg);
                }

            }
        }
    }

    private OnClickListener closeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Reports the close, hides the banner with message 4, then destroys all timers so
            // nothing can show it again. The listener is called last.
            AdStats.reportCloseClick(context, placementId);
            Message msg = Message.obtain();
            msg.what = 4;
            messageHandler.sendMessage(msg);
            onDestory();
            if (bannerClickListener != null) {
                bannerClickListener.onCloseClick();
            }
        }
    };

}
