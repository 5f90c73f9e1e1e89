// Stand-in for the Google Mobile Ads InterstitialAd, which is not served from Maven Central.
// No ad is fetched or drawn: loadAd leaves the ad loaded and show uses it up, so the caller's
// own rules decide when an ad would show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Without an ad unit id this stub only stays unloaded; the Google Mobile Ads SDK throws
        // instead.
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
