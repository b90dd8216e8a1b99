/*
 * Stand-in for Google Mobile Ads (not served by any registry here): the banner's
 * callbacks, each empty until overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError loadAdError) { }

    public void onAdOpened() { }

    public void onAdClosed() { }
}
