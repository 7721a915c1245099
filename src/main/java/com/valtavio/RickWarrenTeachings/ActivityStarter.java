/*
 * Packages an activity and an intent as a Runnable, so whoever receives it decides when the launch
 * happens; run() simply starts the intent from that activity and may be called more than once.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.Activity;
import android.content.Intent;

/**
 * Part of the ad service stand-in (see AdLoader): starts the intent that would follow an ad.
 */
public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
