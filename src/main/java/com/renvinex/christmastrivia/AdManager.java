/*
 * Loads and shows one interstitial ad on the caller's activity. init starts the ads SDK with an
 * app id, and load builds a new InterstitialAd and requests it on the UI thread. show displays the
 * ad only when three things hold: the adReady flag is set through markReady and not cleared by
 * resetReady, an ad exists and is loaded, and at least 75 seconds have passed since the last load
 * call that built an ad.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Handles loading and showing interstitial ads.
 */
public class AdManager
{
    /**
     * Only markReady and resetReady change this flag; show checks it before anything else.
     */
    protected boolean adReady      = false; // showing allowed
    /**
     * Updated only when load builds a new ad, not when load returns early, so show measures time
     * since the last real load request.
     */
    private long lastLoadTime      = 0; // last load time (ms)
    private InterstitialAd interstitial;

    protected void resetReady() { adReady = false; }

    protected void load(final Activity activity)
    {
        try {
            // An ad that is already loaded is kept, so lastLoadTime stays as it was.
            if (interstitial != null && interstitial.isLoaded()) { return; }

            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            final AdRequest request = new AdRequest.Builder().build();

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try {
                        interstitial.loadAd(request);
                    } catch (Throwable ignore) {}
                }
            });
            lastLoadTime = System.currentTimeMillis();
        } catch (Exception ig){}
    }

    protected void markReady() { adReady = true; }

    protected void show(final Activity activity)
    {
        try {
            if (activity == null || interstitial == null || !adReady) { return; }

            // Example: a load at time 0 blocks show until 75000 ms later, so a show at 60 s
            // returns and a show at 80 s goes on.
            boolean doingTooOften = ((System.currentTimeMillis() - lastLoadTime) < 75000);
            if (doingTooOften) { return; }

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try {
                        if (interstitial.isLoaded()) { interstitial.show(); }
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Exception ig) {}
    }

    protected void init(Activity activity)
    {
        try {
            MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception ig) {}
    }

}
