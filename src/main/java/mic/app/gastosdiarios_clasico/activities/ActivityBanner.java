/*
 * Test screen for a sticky Yandex banner. Once the layout is measured, the container width sets
 * the banner size. Each tap on the load button removes any existing banner, builds a new one and
 * requests an ad. Every step and ad callback is logged both to Logcat and to an on-screen list,
 * and the banner is destroyed with the activity.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityBanner extends Activity {

    private static final String TAG = "ACTIVITY_BANNER";
    private FrameLayout layoutBanner;
    private BannerAdView bannerYandex;
    private BannerAdSize bannerAdSize;
    /**
     * Grows for the activity's lifetime; log() rebinds the list view to it after each message.
     */
    private final List<String> logs = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);
        layoutBanner = findViewById(R.id.layoutBanner);
        // Must be found before the first log() call, because log() uses listView.
        listView = findViewById(R.id.listView);

        log("onCreate()");

        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        // Theme
        new Theme(this, view).setButton(R.id.buttonLoadBanner).setOnClickListener(v -> loadBanner());
        // Listener
        findViewById(R.id.imageBack).setOnClickListener(v -> onBackPressed());
        // AdSize
        setYandexAdSize();
    }

    private void setYandexAdSize() {
        log("setYandexAdSize()");
        ViewTreeObserver vto = layoutBanner.getViewTreeObserver();
        // Width is zero until the container has been laid out, so the size is computed on the
        // first global layout, and the listener removes itself so it runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutBanner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int adWidthPixels = layoutBanner.getWidth();
                // Pixels are converted to dp and truncated; for example, 1080 px at density 2.75
                // gives 392.7, which is stored as 392.
                int adWidthDp     = (int) (adWidthPixels / getResources().getDisplayMetrics().density);
                log("adWidthPixels: " + adWidthPixels + ", adWidthDp: " + adWidthDp);
                bannerAdSize    = BannerAdSize.stickySize(ActivityBanner.this, adWidthDp);
            }
        });
    }

    private void loadBanner() {
        log("loadBanner()");
        // Taps that come before the first layout pass find no size and do nothing.
        if (null != bannerAdSize) {
            // Removing the old banner first keeps a single banner view in the container.
            destroyBanner();
            createBanner(bannerAdSize);

            AdRequest adRequest = new AdRequest.Builder().build();
            if (null != bannerYandex) {
                bannerYandex.loadAd(adRequest);
            }
        }
    }

    private void createBanner(BannerAdSize size) {
        log("createBanner()");
        bannerYandex = new BannerAdView(this);
        bannerYandex.setAdUnitId(getString(R.string.id_yandex_banner_demo));
        bannerYandex.setAdSize(size);
        layoutBanner.addView(bannerYandex);
        bannerYandex.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                log("onAdLoaded()");
                // The container is made visible when an ad arrives and is hidden again when a
                // request fails.
                layoutBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                log("onAdFailedToLoad(): " + adRequestError.getCode() + ": " + adRequestError.getDescription());
                layoutBanner.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked() {
                log("onAdClicked()");
            }

            @Override
            public void onLeftApplication() {
                log("onLeftApplication()");
            }

            @Override
            public void onReturnedToApplication() {
                log("onReturnedToApplication()");
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                log("onImpression()" + (null != impressionData ? impressionData.getRawData() : null));
            }
        });
    }

    private void destroyBanner() {
        log("destroyBanner()");
        if (null != bannerYandex) {
            bannerYandex.destroy();
            layoutBanner.removeAllViews();
        }
        // Cleared even when no banner existed, so the next createBanner starts with no banner.
        bannerYandex = null;
    }

    /**
     * The activity was destroyed.
     */
    @Override
    protected void onDestroy() {
        log("onDestroy()");
        // Releases the banner before the activity's own teardown runs.
        destroyBanner();
        super.onDestroy();
    }

    private void log(String message) {
        Log.i(TAG, message);
        logs.add(message);
        // A new adapter is built on every call, so the whole list is redrawn with all messages
        // logged so far.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, logs));
    }
}
