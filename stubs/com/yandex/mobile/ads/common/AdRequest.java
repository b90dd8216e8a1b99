/*
 * Stand-in for Yandex Mobile Ads (not served by any registry here): an ad request (it carries
 * nothing).
 */
package com.yandex.mobile.ads.common;

public final class AdRequest {

    private AdRequest() { }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
