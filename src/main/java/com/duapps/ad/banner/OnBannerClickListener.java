package com.duapps.ad.banner;

/**
 * banner点击事件接口
 */
public interface OnBannerClickListener {
    /**
     * Banner点击事件
     */
    void onBannerClick();

    /**
     * 关闭按钮点击事件
     */
    void onCloseClick();
}
