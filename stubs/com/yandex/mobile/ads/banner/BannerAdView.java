/*
 * Stand-in for Yandex Mobile Ads (not served by any registry here): a banner view that shows
 * a plain grey "Ad" box and reports its load result (then its impression) to its
 * BannerAdEventListener on the main looper.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends FrameLayout {

    private static final int ERROR_INVALID_REQUEST = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String adUnitId;
    private BannerAdSize adSize;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.width * density));
        setMinimumHeight(Math.round(adSize.height * density));
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** The result reaches the listener set at delivery time, as the SDK calls back later. */
    public void loadAd(AdRequest adRequest) {
        final String error = adUnitId == null || adUnitId.isEmpty() ? "Ad unit id is not set."
                : adSize == null ? "Ad size is not set." : null;
        handler.post(() -> {
            if (destroyed || listener == null) return;
            if (error != null) {
                listener.onAdFailedToLoad(new AdRequestError(ERROR_INVALID_REQUEST, error));
                return;
            }
            listener.onAdLoaded();
            listener.onImpression(new ImpressionData("{\"adUnitId\":\"" + adUnitId + "\"}"));
        });
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
