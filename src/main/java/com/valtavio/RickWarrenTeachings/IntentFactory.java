/*
 * Returns the given Uri unchanged; only the one-argument form rejects null, with
 * IllegalArgumentException.
 */
package com.valtavio.RickWarrenTeachings;

import android.net.Uri;

/**
 * The Uri that a routed link is opened with: the link itself. The int key is not used.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    static Uri buildUri(Uri uri, int key) {
        return uri;
    }

    static Uri buildUri(Uri uri) {
        if (uri == null) throw new IllegalArgumentException("No uri");
        return uri;
    }
}
