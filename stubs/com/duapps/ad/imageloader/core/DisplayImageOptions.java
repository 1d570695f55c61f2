/*
 * Stand-in for the display options of the third-party image loader that the ad SDK ships
 * repackaged with shortened member names (it can't be had here). Only the members the video
 * activity calls, named as it calls them; AdImageLoader maps them onto the SDK's ImageLoader.
 */
package com.duapps.ad.imageloader.core;

public final class DisplayImageOptions {

    private final int imageOnLoading;

    private final int imageOnFail;

    private DisplayImageOptions(Builder builder) {
        imageOnLoading = builder.imageOnLoading;
        imageOnFail = builder.imageOnFail;
    }

    /**
     * The drawable shown while the image loads; 0 for none.
     */
    public int getImageOnLoading() {
        return imageOnLoading;
    }

    /**
     * The drawable shown when the image fails to load; 0 for none.
     */
    public int getImageOnFail() {
        return imageOnFail;
    }

    public static class Builder {

        private int imageOnLoading;

        private int imageOnFail;

        /**
         * The drawable shown while the image loads.
         */
        public Builder b(int drawableRes) {
            imageOnLoading = drawableRes;
            return this;
        }

        /**
         * The drawable shown when the image fails to load.
         */
        public Builder a(int drawableRes) {
            imageOnFail = drawableRes;
            return this;
        }

        /**
         * Whether the loaded image is kept in memory; the SDK's ImageLoader keeps none.
         */
        public Builder b(boolean cache) {
            return this;
        }

        /**
         * Whether the loaded image is kept on disk; the SDK's ImageLoader keeps none.
         */
        public Builder a(boolean cache) {
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
