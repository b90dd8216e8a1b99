/*
 * Stand-in for Yandex Mobile Ads (not served by any registry here): the data of one shown ad,
 * as JSON text.
 */
package com.yandex.mobile.ads.common;

public final class ImpressionData {

    private final String rawData;

    public ImpressionData(String rawData) {
        this.rawData = rawData;
    }

    public String getRawData() {
        return rawData;
    }
}
