// Stand-in for the Google Mobile Ads AdRequest, which is not served from Maven Central.
// It holds nothing: no ad is ever fetched.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
