/*
 * Starts other apps with ACTION_VIEW or ACTION_SENDTO intents built from the given links, and
 * reports that this build serves no second store: the store queries give false, "" or null. Market
 * links fall back to a web page, tryOpenExternal reports failure by returning false, and
 * openInBrowser lets the failure reach its caller.
 */
package com.mivorio.dev897117.app1034306;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps: the store link's market links and the web screen's links.
 */
final class ExternalIntents {

    private ExternalIntents() {
    }

    /** False: this build is for Google Play, not the Amazon Appstore. */
    static boolean isAmazonStore() {
        return false;
    }

    /** False: this build is for Google Play, not another store. */
    static boolean isAlternateStore() {
        return false;
    }

    /** The Amazon ASIN of a Play sublink; "" as this build knows none. */
    static String toAmazonAsin(String playSublink) {
        return "";
    }

    /** The other store's URI of a Play sublink; null as this build has no other store. */
    static String toAlternateStoreUri(Context c, String playSublink) {
        return null;
    }

    /** Views uri, or fallbackUri (the store's web page) when no app handles uri. */
    static void openMarketLink(Context c, String uri, String fallbackUri) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
        }
    }

    /** Opens url in a browser; throws ActivityNotFoundException when there is none. */
    static void openInBrowser(Context c, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // CATEGORY_BROWSABLE narrows the match to activities that declare they can be opened from
        // a link in a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        c.startActivity(intent);
    }

    /** Views uri in another app; false when no app handles it. */
    static boolean tryOpenExternal(Context c, Uri uri) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent for an sms or smsto link: smsto composes a message, sms views the link. */
    static Intent createIntent(Uri uri, String scheme) {
        // Any scheme other than exactly "smsto", null included, gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
