/*
 * Loads an AdMob rewarded ad, enables a watch-video text once the ad is ready, and reports the
 * outcome to the caller's listener. A failed load reports false, and earning the reward while the
 * ad is shown reports true. requestRewardedAd must complete a load before showRewardedAd can show
 * anything.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mic.app.gastosdiarios_clasico.R;

public class RewardedManager {

    private static final String ADS = "AD_REWARDED";

    private final Activity activity;
    private final Context context;

    private RewardedAd rewardedAd;

    /**
     * Receives false after a failed load and true when the reward is earned.
     */
    private final OnFinishedListener listener;

    /**
     * The context must be an Activity, because the ad is shown on it.
     */
    public RewardedManager(Context context, OnFinishedListener listener) {
        activity = (Activity) context;
        this.context = context;
        this.listener = listener;
    }

    public void requestRewardedAd(int idRewarded, TextView textWatchVideo, int colorAccent) {
        requestRewardedAdMob(idRewarded, textWatchVideo, colorAccent);
    }

    public void showRewardedAd() {
        showRewardedAdMob();
    }

    private void requestRewardedAdMob(int idRewarded, TextView textWatchVideo, int colorAccent) {
        Log.i(ADS, "requestRewardedAdMob()");

        String adUnitId = context.getString(idRewarded);
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd mRewardedAd) {
                super.onAdLoaded(mRewardedAd);
                Log.i(ADS, "onAdLoaded()");

                rewardedAd = mRewardedAd;

                // The button's text, colour and enabled state change only on success; on failure
                // the view is left as it was.
                textWatchVideo.setText(R.string.license_promotion_button_2);
                textWatchVideo.setTextColor(colorAccent);
                textWatchVideo.setEnabled(true);
            }

            @Override
            public void onAdFailedToLoad(final LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.i(ADS, "onRewardedAdFailedToLoad(): " + loadAdError.getMessage());
                // false here means no ad is available, not that a shown ad was dismissed.
                listener.setFinished(false);
                rewardedAd = null;
            }
        };

        RewardedAd.load(context, adUnitId, adRequest, adLoadCallback);

    }

    private void showRewardedAdMob() {
        Log.i(ADS, "showRewardedAdMob()");
        if (rewardedAd != null) {
            // The listener fires only when the reward is earned; closing the ad early sends
            // nothing.
            rewardedAd.show(activity, rewardItem -> {
                Log.i(ADS, "*** REWARDED ***");
                listener.setFinished(true);
            });

        } else {
            Log.i(ADS, "The rewarded is null");
        }

    }

    public interface OnFinishedListener {
        void setFinished(boolean isFinished);
    }
}
