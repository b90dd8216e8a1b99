/*
 * Stand-in for Google Mobile Ads (not served by any registry here): called once
 * MobileAds.initialize has finished.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
