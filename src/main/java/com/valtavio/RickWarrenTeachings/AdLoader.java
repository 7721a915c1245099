/*
 * Static ad entry points that show nothing: both banner calls empty and hide the given layout, the
 * interstitial call runs its starter at once, and reload and the stop hook do nothing.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The banner space is
 * hidden, and an interstitial request starts its activity at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * The placement is ignored, so every placement gets the same empty, hidden layout.
     */
    static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
        loadAd(activity, layout);
    }

    /**
     * The activity is unused and starter must not be null; the follow-on screen opens with no
     * delay.
     */
    static void loadAd(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    static void reload() {
    }

    static void onActivityStopped(Activity activity) {
    }
}
