/*
 * Turns a banner container's width into an adaptive anchored AdMob banner size, and builds a
 * request configuration that marks one test device. The width comes in as pixels, is converted to
 * density-independent pixels, and is passed to the Google Mobile Ads size helper for the current
 * orientation.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AdMob {
    /**
     * Must be an Activity, because getBannerSize casts it to reach the window manager.
     */
    private final Context context;

    public AdMob(Context context) {
        this.context = context;
    }

    public AdSize getBannerSize(float bannerLayoutWidth) {

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        float density = displayMetrics.density;
        float adWidthPixels;

        // A width of 0, as a view reports before it is laid out, falls back to the full screen
        // width in pixels.
        if (bannerLayoutWidth == 0)
            adWidthPixels = displayMetrics.widthPixels;
        else adWidthPixels = bannerLayoutWidth;

        // Pixels to dp, truncated: 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        outputLogs(bannerLayoutWidth, displayMetrics, density, adWidthPixels);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public RequestConfiguration requestConfiguration() {
        return new RequestConfiguration.Builder().setTestDeviceIds(getTestDevices()).build();
    }

    private void outputLogs(float bannerLayoutWidth, DisplayMetrics displayMetrics, float density, float adWidthPixels) {
        Log.i("AD_SIZE", "layoutBanner.getWidth(): " + bannerLayoutWidth);
        Log.i("AD_SIZE", "outMetrics.widthPixels: " + displayMetrics.widthPixels);
        Log.i("AD_SIZE", "density: "+ density);
        Log.i("AD_SIZE", "adWidthPixels: " + adWidthPixels);
    }

    private List<String> getTestDevices() {
        List<String> testDevices = new ArrayList<>();

        testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");

        return testDevices;
    }
}
