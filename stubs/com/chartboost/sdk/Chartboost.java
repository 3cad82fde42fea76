// Stand-in for the Chartboost ad SDK (an ad service, not rebuilt here): no network and no ad
// shown; it only keeps which locations are cached or showing and calls the delegate as the SDK would.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static final String DEFAULT_LOCATION = "Default";
    private static Chartboost sharedChartboost = null;

    private ChartboostDelegate delegate;
    private Set<String> cachedLocations = new HashSet<String>();
    private String showingLocation = null;

    public static Chartboost sharedChartboost() {
        if (sharedChartboost == null) {
            sharedChartboost = new Chartboost();
        }
        return sharedChartboost;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.delegate = delegate;
    }

    public void startSession() {
    }

    public void cacheInterstitial() {
        cacheInterstitial(DEFAULT_LOCATION);
    }

    /**
     * Caches at once, calling didCacheInterstitial before returning; the real SDK loads over the
     * network and reports later.
     */
    public void cacheInterstitial(String location) {
        if (delegate.shouldRequestInterstitial(location)) {
            cachedLocations.add(location);
            delegate.didCacheInterstitial(location);
        }
    }

    public boolean hasCachedInterstitial() {
        return cachedLocations.contains(DEFAULT_LOCATION);
    }

    public void showInterstitial() {
        if (cachedLocations.contains(DEFAULT_LOCATION) && delegate.shouldDisplayInterstitial(DEFAULT_LOCATION)) {
            cachedLocations.remove(DEFAULT_LOCATION);
            showingLocation = DEFAULT_LOCATION;
            delegate.didShowInterstitial(DEFAULT_LOCATION);
        } else {
            delegate.didFailToLoadInterstitial(DEFAULT_LOCATION);
        }
    }

    /**
     * Closes a showing interstitial and returns true; false when none is showing.
     */
    public boolean onBackPressed() {
        if (showingLocation == null) {
            return false;
        }
        String location = showingLocation;
        showingLocation = null;
        delegate.didDismissInterstitial(location);
        delegate.didCloseInterstitial(location);
        return true;
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
