/*
 * Stand-in for Google Mobile Ads (not served by any registry here): a rewarded ad that
 * shows the plain "Ad" placeholder in a dialog. The reward is earned once the placeholder has
 * been on screen for WATCH_TIME_MS; closing it earlier (a tap or Back) earns nothing.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {

    private static final long WATCH_TIME_MS = 5000;

    private RewardedAd() { }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) callback.onAdFailedToLoad(new LoadAdError("Ad unit id is not set."));
            else callback.onAdLoaded(new RewardedAd());
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable reward = () -> listener.onUserEarnedReward(new RewardItem());
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        AdView placeholder = new AdView(activity);
        placeholder.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(placeholder);
        dialog.setOnDismissListener(d -> handler.removeCallbacks(reward));
        dialog.show();
        handler.postDelayed(reward, WATCH_TIME_MS);
    }
}
