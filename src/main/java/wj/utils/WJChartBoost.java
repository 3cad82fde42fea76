/*
 * Wraps one shared Chartboost instance for an activity. start reads the app id and signature from
 * the application's meta-data, then creates and starts a session with a delegate that logs events
 * and returns true from each should callback. Every other method forwards to that instance and
 * does nothing until start has succeeded, because each one checks cb for null. Interstitials are
 * cached again after a dismissal, and after a show subject to a 30-minute throttle.
 */
package wj.utils;

import static wj.utils.WJLog.LOGD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public abstract class WJChartBoost {
    /**
     * Stays null until start finds both meta-data values, so the other methods do nothing before a
     * successful start.
     */
    private static Chartboost cb = null;

    /**
     * Milliseconds of the last request made by cacheInterstitial; starting at 0 makes the first
     * call always request, since the elapsed time is then far past the limit.
     */
    private static long lastCacheTime = 0;

    private static ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {
        @Override
        public boolean shouldDisplayInterstitial(String location) {
            LOGD("SHOULD DISPLAY INTERSTITIAL " + location);
            return true;
        }
 
        @Override
        public boolean shouldRequestInterstitial(String location) {
            LOGD("SHOULD REQUEST INSTERSTITIAL " + location);
            return true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            LOGD("INTERSTITIAL '" + location + "' CACHED");
        }

        @Override
        public void didFailToLoadInterstitial(String location) {
            LOGD("INTERSTITIAL '" + location + "' REQUEST FAILED");
        }
 
        @Override
        public void didDismissInterstitial(String location) {
            // Requests a new interstitial for the same location without the 30-minute throttle. cb
            // is assigned before onCreate registers this delegate, so it is set here.
            cb.cacheInterstitial(location);
            LOGD("INTERSTITIAL '" + location + "' DISMISSED");
        }

        @Override
        public void didCloseInterstitial(String location) {
            LOGD("INSTERSTITIAL '" + location + "' CLOSED");
        }
 
        @Override
        public void didClickInterstitial(String location) {
            LOGD("DID CLICK INTERSTITIAL '" + location + "'");
        }

        @Override
        public void didShowInterstitial(String location) {
            LOGD("INTERSTITIAL '" + location + "' SHOWN");
        }

        @Override
        public boolean shouldDisplayLoadingViewForMoreApps() {
            return true;
        }

        @Override
        public boolean shouldRequestMoreApps() {
            return true;
        }
 
        @Override
        public boolean shouldDisplayMoreApps() {
            LOGD("SHOULD DISPLAY MORE APPS");
            return true;
        }

        @Override
        public void didFailToLoadMoreApps() {
            LOGD("MORE APPS REQUEST FAILED");
        }

        @Override
        public void didCacheMoreApps() {
            LOGD("MORE APPS CACHED");
        }
 
        @Override
        public void didDismissMoreApps() {
            LOGD("MORE APPS DISMISSED");
        }

        @Override
        public void didCloseMoreApps() {
            LOGD("MORE APPS CLOSED");
        }
 
        @Override
        public void didClickMoreApps() {
            LOGD("MORE APPS CLICKED");
        }

        @Override
        public void didShowMoreApps() {
            LOGD("MORE APPS SHOWED");
        }

        @Override
        public boolean shouldRequestInterstitialsInFirstSession() {
            return true;
        }
    };

    /**
     * A failed call leaves cb null, so start can run again; after success, later calls do nothing.
     */
    public static void start(Activity activity) {
        if (cb == null) {
            ApplicationInfo appInfo = null;

            try {
                // If the package is not found the exception is swallowed, appInfo stays null and
                // the code reaches the settings dialog below.
                appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }

            String chartBoostAppId = null;
            String chartBoostSignature = null;

            if (appInfo != null && appInfo.metaData != null) {
                chartBoostAppId = appInfo.metaData.getString("CHART_BOOST_APPID");
                chartBoostSignature = appInfo.metaData.getString("CHART_BOOST_SIGNATURE");
            }

            // Both values must be present and non-empty; otherwise a dialog is shown and cb stays
            // null.
            if (chartBoostAppId == null || chartBoostAppId.equals("") == true
                    || chartBoostSignature == null || chartBoostSignature.equals("") == true) {
                new AlertDialog.Builder(activity).setTitle("Please put chartboost settings in meta-data.")
                        .setPositiveButton("OK", null).create().show();
                return;
            }

            LOGD("chartBoost startSession.");

            cb = Chartboost.sharedChartboost();
            cb.onCreate(activity, chartBoostAppId, chartBoostSignature, chartBoostDelegate);
            cb.startSession();
        }
    }

    public static void cacheInterstitial() {
        if (cb != null) {
            long timeStamp = System.currentTimeMillis();

            // The request is skipped only when one is already cached and the last request was
            // under 1800000 ms (30 minutes) ago. Example: a request at T, then a call at T+600000
            // with one cached only logs; at T+1800000, or with nothing cached, it requests and
            // sets lastCacheTime.
            if (cb.hasCachedInterstitial() == true && timeStamp - lastCacheTime < 1800000) {
                LOGD("chartBoost hasCachedInterstitial and less than 30m.");
            }
            else {
                LOGD("chartBoost cacheInterstitial.");
                cb.cacheInterstitial();
                lastCacheTime = timeStamp;
            }
        }
    }

    public static void showInterstitial() {
        if (cb != null) {
            LOGD("chartBoost showInterstitial.");
            cb.showInterstitial();
            // Goes through the throttle, so a new request is made only if nothing is cached or 30
            // minutes have passed.
            cacheInterstitial();
        }
    }

    public static void onStart(Activity activity) {
        if (cb != null) {
            cb.onStart(activity);
        }
    }

    public static void onStop(Activity activity) {
        if (cb != null) {
            cb.onStop(activity);
        }
    }

    public static boolean onBackPressed() {
        // Returns false when no session exists, so the caller handles back itself.
        return (cb == null ? false : cb.onBackPressed());
    }
}
