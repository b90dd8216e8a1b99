/*
 * Loads one AdMob interstitial into a field and shows it on demand, skipping both steps for
 * licensed users. requestNewInterstitial must be called, and its asynchronous load must succeed,
 * before showInterstitial has anything to show. Until then, or after a failed load, showing only
 * writes a log line.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

public class InterstitialManager {

    private static final String ADS = "AD_INTERSTITIAL";

    /**
     * The context must be an Activity; the constructor casts it, and show needs the Activity.
     */
    private final Activity activity;
    private final Context context;
    private final PurchaseManager purchaseManager;

    private InterstitialAd interstitialAd;

    public InterstitialManager(Context context) {
        activity = (Activity) context;
        this.context = context;
        purchaseManager = new PurchaseManager(context);
    }

    public void requestNewInterstitial(int idInterstitial) {
        if (!purchaseManager.isLicensed()) {
            requestAdMobInterstitial(idInterstitial);
        }

    }

    public void showInterstitial() {
        if (!purchaseManager.isLicensed()) {
            showAdMobInterstitial();
        }

    }

    private void requestAdMobInterstitial(int idInterstitial) {
        Log.i(ADS, "requestAdMobInterstitial()");
        String adUnitId = context.getString(idInterstitial);
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd mInterstitialAd) {
                Log.i(ADS, "onAdLoaded()");
                // Kept for showAdMobInterstitial; each new successful load replaces the previous
                // ad.
                interstitialAd = mInterstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(ADS, "onAdFailedToLoad(): " + loadAdError.getMessage());
                Log.i(ADS, "configured to read one interstitial per minute.");
                // Cleared so that a failed request leaves nothing to show, even if an earlier load
                // had succeeded.
                interstitialAd = null;
            }
        };

        InterstitialAd.load(context, adUnitId, adRequest, interstitialAdLoadCallback);

    }

    private void showAdMobInterstitial() {
        // Calling show before the load callback has run finds null and shows nothing.
        if (interstitialAd != null) {
            Log.i(ADS, "showAdMobInterstitial()");
            interstitialAd.show(activity);
        } else {
            Log.i(ADS, "interstitialAd is null");
        }
    }
}
