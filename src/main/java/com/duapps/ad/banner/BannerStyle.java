/*
 * Two constants, blue and green, a banner's style is chosen from.
 */
package com.duapps.ad.banner;

/**
 * banner广告背景颜色
 */
public enum BannerStyle {
    STYLE_BLUE, STYLE_GREEN
}
