/*
 * Turns links into intents and starts them: buildIntent picks the action by scheme, tryLaunchUri
 * starts intent: URIs, and launchUrl opens a VIEW from any context.
 */
package com.valtavio.RickWarrenTeachings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that open a link in another app.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * SENDTO for an SMS link, VIEW for anything else.
     */
    static Intent buildIntent(Uri uri, String scheme) {
        if (uri == null) throw new IllegalArgumentException("No uri");
        // The scheme is compared case-sensitively, so "SMS" gets VIEW.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts an intent: URI as a browsable intent with no explicit component. False when it
     * can't be parsed or started.
     */
    static boolean tryLaunchUri(Activity activity, Uri intentUri) {
        try {
            Intent intent = Intent.parseUri(intentUri.toString(), Intent.URI_INTENT_SCHEME);
            // With BROWSABLE added and the component and selector cleared, the parsed intent can
            // only resolve to activities that declare themselves browsable.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void launchUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an Activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
