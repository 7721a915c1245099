/*
 * Static lookups for app-wide values: the default title is the application's label from the
 * package manager and the swatch colour is the colorPrimary resource. The int key of
 * getDefaultTitle and the context of getConfigId play no part in the result.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * App-wide texts and colours. The int keys the screens pass are not used.
 */
public final class AppStrings {

    private AppStrings() {
    }

    /**
     * The app's label, used when a share has no track to name.
     */
    static String getDefaultTitle(Context context, int key) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getDefaultSwatchColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    static int getConfigId(Context context) {
        // Always 0, whatever the context.
        return 0;
    }
}
