/*
 * Places one banner in the activity's layoutBanner container and hides that container for licensed
 * users. It uses a Yandex Mobile Ads banner when the user is judged to be in Russia, and an AdMob
 * banner otherwise. The choice of provider is fixed at construction. setBanner then finds and
 * empties the container, builds the view and loads it, and the load callbacks show or hide the
 * container. For Yandex, setYandexAdSize must run and its layout callback must fire before
 * setBanner, since no Yandex view is built while the stored width is 0.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

public class BannerManager {

    private static final String ADS = "AD_BANNER";

    private final Context context;
    private final PurchaseManager purchaseManager;

    private AdView bannerAdMob;
    private BannerAdView bannerYandex;
    private FrameLayout layoutBanner;

    /**
     * Width in dp for the Yandex sticky size; it stays 0 until the layout listener from
     * setYandexAdSize reports a width.
     */
    private int widthBannerYandex = 0;
    /**
     * Computed once from saved preferences and resources, so a later change takes effect only in a
     * new instance.
     */
    private final boolean isRussia;

    public BannerManager(Context context) {
        this.context = context;
        purchaseManager = new PurchaseManager(context);
        isRussia =  isRussia();
    }


    public void setBanner(int idBannerAdMob, int idBannerYandex) {
       if(isRussia) {
           setBannerYandex(idBannerYandex);
       } else {
           setBannerAdMob(idBannerAdMob);
       }
    }

    /**
     * Checks the licence again on each resume, so a licence that became active after setBanner ran
     * hides the container.
     */
    public void setResume() {

        if (bannerAdMob != null) {
            bannerAdMob.resume();
        }

        if(purchaseManager.isLicensed() && layoutBanner != null) {
            layoutBanner.setVisibility(View.GONE);
        }

    }

    public void setDestroy() {

        if (bannerAdMob != null) {
            bannerAdMob.destroy();
        }

        if (bannerYandex != null) {
            bannerYandex.destroy();
        }

    }

    /**
     * Only the AdMob view is paused; the Yandex view gets no pause call here.
     */
    public void setPause() {

        if (bannerAdMob != null) {
            bannerAdMob.pause();
        }

    }

    /**
     * Builds an inline adaptive banner 320 dp wide for the reports unit and starts loading it at
     * once. It is not kept in any field, so the caller adds it to a layout and handles its
     * lifecycle.
     */
    public AdView getItemBanner() {

        AdSize adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, 320);

        AdView adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.id_admob_banner_reports));
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        return adView;
    }

    public void initializeAdMob() {

        try {
            // The completion callback is empty, so the initialization status is ignored.
            MobileAds.initialize(context, initializationStatus -> {});
        } catch (NullPointerException e) {
            Log.e(ADS, ""+e);
        }

    }

    /* AdMob */
    private void setBannerAdMob(int idBanner) {
        // The context must be an Activity whose layout contains layoutBanner; removeAllViews drops
        // any banner left by an earlier call.
        layoutBanner = ((Activity) context).findViewById(R.id.layoutBanner);

        layoutBanner.removeAllViews();


        if (!purchaseManager.isLicensed()) {
            bannerAdMob = new AdView(context);
            bannerAdMob.setAdUnitId(context.getString(idBanner));
            layoutBanner.addView(bannerAdMob);

            loadBannerAdMob();

            // Load results arrive asynchronously; the container is shown only after a successful
            // load and hidden on failure.
            bannerAdMob.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    Log.i(ADS, "AdMob - onAdLoaded()");
                    showBanner(true);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i(ADS, "AdMob - onAdFailedToLoad(): " + loadAdError.getMessage());
                    showBanner(false);
                }

                @Override
                public void onAdOpened() { }

                @Override
                public void onAdClosed() {
                    // After the ad's overlay closes, a new request is made; the size, which an
                    // AdView takes only once, stays as the first load set it.
                    loadBannerAdMob();
                }

            });

        } else {
            showBanner(false);
        }

    }


    private void loadBannerAdMob() {

        // Any NullPointerException, such as one from a null container or banner, is logged and the
        // load is skipped.
        try{

            AdMob admob = new AdMob(context);
            // Before layout the container width is 0, and AdMob then sizes the banner to the
            // screen width.
            AdSize adSize = admob.getBannerSize(layoutBanner.getWidth());

            // Set only on the first load; later calls reuse the existing size.
            if (bannerAdMob.getAdSize() == null) bannerAdMob.setAdSize(adSize);

            MobileAds.setRequestConfiguration(admob.requestConfiguration());

            AdRequest adRequest = new AdRequest.Builder().build();

            bannerAdMob.loadAd(adRequest);


        } catch (NullPointerException e) {
            Log.e(ADS, "error: " + e.getMessage());
        }

    }

    /**
     * Requires layoutBanner to have been found by an earlier setBanner call.
     */
    private void showBanner(boolean show) {
            layoutBanner.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /* Yandex */
    private void setBannerYandex(int idBanner) {
        Log.i(ADS, "setBannerYandex()");

        layoutBanner = ((Activity) context).findViewById(R.id.layoutBanner);
        layoutBanner.removeAllViews();

        if (!purchaseManager.isLicensed()) {
            // With width 0 nothing is created or loaded, and the emptied container keeps its
            // current visibility.
            if (widthBannerYandex > 0) {

                bannerYandex = new BannerAdView(context);
                bannerYandex.setAdUnitId(context.getString(idBanner));
                layoutBanner.addView(bannerYandex);

                loadBannerYandex();

                bannerYandex.setBannerAdEventListener(new BannerAdEventListener() {

                    @Override
                    public void onAdLoaded() {
                        Log.i(ADS, "Yandex - onAdLoaded()");
                        showBanner(true);
                    }

                    @Override
                    public void onAdFailedToLoad(AdRequestError adRequestError) {
                        Log.e(ADS, "Yandex - onAdFailedToLoad() -> error: " + adRequestError.getCode() + ": " + adRequestError.getDescription());
                        showBanner(false);
                    }

                    @Override
                    public void onAdClicked() {
                        Log.i(ADS, "Yandex - onAdClicked()");
                    }

                    @Override
                    public void onLeftApplication() {
                        Log.i(ADS, "Yandex - onLeftApplication()");
                        // Requests a fresh banner when the user leaves the app through the ad.
                        loadBannerYandex();
                    }

                    @Override
                    public void onReturnedToApplication() {
                        Log.i(ADS, "Yandex - onReturnedToApplication()");
                    }

                    @Override
                    public void onImpression(ImpressionData impressionData) {
                        Log.i(ADS, "onImpression()" + (impressionData != null ? impressionData.getRawData() : null));
                    }

                });
            }
        } else {
            showBanner(false);
        }

    }

    private void loadBannerYandex() {
        Log.i(ADS, "loadBannerYandex()");

        try{

            com.yandex.mobile.ads.common.AdRequest adRequest = new com.yandex.mobile.ads.common.AdRequest.Builder().build();

            // The size is applied again on every load, from the stored dp width.
            bannerYandex.setAdSize(BannerAdSize.stickySize(context, widthBannerYandex));

            bannerYandex.loadAd(adRequest);

        } catch (NullPointerException e) {
            Log.i(ADS, "error: " + e.getMessage());
        }

    }

    public void setYandexAdSize(View view) {
        // Stores the measured width asynchronously; the value is ready only after the view's next
        // layout pass.
        setWidthBannerYandex(view, width -> widthBannerYandex = width);
    }

    private void setWidthBannerYandex(final View view, final OnViewUpdated onViewUpdated) {
        Log.i(ADS, "setWidthBannerYandex()");
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the listener runs on a single layout pass only.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Pixels to dp, truncated: a 1080 px view at density 2.75 gives 392.
                int adWidth = (int) (view.getWidth() / context.getResources().getDisplayMetrics().density);
                Log.i(ADS, "adWidthDp: " + adWidth);
                onViewUpdated.onUpdate(adWidth);
            }
        });
    }

    private boolean isRussia() {

        Functions functions = new Functions(context);
        String countryCode = functions.getSharedPreferences().getString("user_country_code","");

        // An empty saved country code falls back to the app's language resource; otherwise only
        // the code RUS selects Yandex.
        if(countryCode.isEmpty()){
            return context.getString(R.string.language).equals("russian");
        } else {
            return countryCode.equals("RUS");
        }

    }

    /**
     * Callback that carries a width in dp.
     */
    public interface OnViewUpdated {
        void onUpdate(int width);
    }




}
