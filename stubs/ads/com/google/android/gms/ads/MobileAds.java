// Stand-in for the Google Mobile Ads MobileAds entry point, which is not served from Maven
// Central. There is no ad service to start, so initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String applicationId) {}
}
