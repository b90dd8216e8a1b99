/*
 * Stand-in for Google Mobile Ads (not served by any registry here): the rewarded ad's
 * load callbacks, each empty until overridden.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) { }

    public void onAdFailedToLoad(LoadAdError loadAdError) { }
}
