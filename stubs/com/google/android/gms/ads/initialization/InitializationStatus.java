/*
 * Stand-in for Google Mobile Ads (not served by any registry here): the result of
 * MobileAds.initialize (nothing to report).
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
