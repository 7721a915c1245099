/*
 * Static checks on link schemes plus small text helpers. The scheme tests ignore case, so HTTPS or
 * Intent match too.
 */
package com.valtavio.RickWarrenTeachings;

import android.net.Uri;

/**
 * Tests and texts for the links the web screen routes.
 */
public final class UriUtils {

    private UriUtils() {
    }

    static boolean isIntentUri(Uri uri) {
        return "intent".equalsIgnoreCase(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    static Uri getNumber(Uri telUri) {
        // Rebuilds a tel: uri from the scheme-specific part, which is decoded and leaves out any
        // fragment.
        return Uri.parse("tel:" + telUri.getSchemeSpecificPart());
    }

    static String toSafeText(String s) {
        // Each control character, such as a newline or tab, becomes one space; null gives an empty
        // string.
        return (s == null) ? "" : s.replaceAll("\\p{Cntrl}", " ");
    }
}
