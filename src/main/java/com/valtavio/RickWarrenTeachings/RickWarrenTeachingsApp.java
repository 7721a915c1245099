/*
 * Stores the application Context in a static field when the process's Application is created, so
 * static helpers can reach it through get().
 */
package com.valtavio.RickWarrenTeachings;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for helpers that are called without one (NetworkChecker,
 * AudioCacheMap).
 */
public class RickWarrenTeachingsApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    static Context get() {
        return context;
    }
}
