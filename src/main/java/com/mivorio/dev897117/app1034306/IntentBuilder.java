/*
 * Passes URIs through unchanged, except that a phone number is wrapped in a tel: URI.
 */
package com.mivorio.dev897117.app1034306;

import android.net.Uri;

/**
 * Builds the URIs the web screen hands to other apps. The int code its callers pass (5432, 5418,
 * 5383) has no use here.
 */
final class IntentBuilder {

    private IntentBuilder() {
    }

    static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The tel: URI that dials phone. */
    static Uri buildUri(String phone, int code) {
        // Uri.fromParts encodes phone as a whole, so characters like spaces or '#' are escaped
        // instead of being read as URI syntax.
        return Uri.fromParts("tel", phone, null);
    }

    /** The link the browser opens in place of an app link: the link itself, which the browser resolves. */
    static Uri toFallbackUri(Uri uri) {
        return uri;
    }
}
