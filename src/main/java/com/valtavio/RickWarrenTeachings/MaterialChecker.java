/*
 * Decides if an activity should offer upward navigation: only the "material" style and an
 * AndromoActivity qualify, and then its parent class names are scanned for a usable one.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.Activity;

/**
 * Tells whether a screen can navigate up to a parent screen in the given style.
 */
public class MaterialChecker {

    public MaterialChecker() {
    }

    /**
     * True only for the "material" style and an AndromoActivity that names a parent other than
     * itself.
     */
    public boolean isParentReachable(Activity activity, String style) {
        if (!"material".equals(style) || !(activity instanceof AndromoActivity)) return false;
        String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
        if (parents == null) return false;
        for (String parent : parents) {
            // A name equal to the activity's own class is ignored, so a list that holds only
            // itself or only empty names counts as no parent.
            if (parent != null && parent.length() > 0 && !parent.equals(activity.getClass().getName())) {
                return true;
            }
        }
        return false;
    }
}
