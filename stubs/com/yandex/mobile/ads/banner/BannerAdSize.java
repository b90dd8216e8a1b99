/*
 * Stand-in for Yandex Mobile Ads (not served by any registry here): a sticky banner size in dp,
 * the asked width and the standard banner height.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {

    private static final int BANNER_HEIGHT_DP = 50;

    final int width;
    final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize(width, BANNER_HEIGHT_DP);
    }
}
