/*
 * Lists the close-icon positions a banner page can use.
 */
package com.duapps.ad.banner;

/**
 * banner广告中关闭按钮的显示方式枚举类型
 */
public enum BannerCloseStyle {
    STYLE_TOP, STYLE_BOTTOM, STYLE_NONE
}
