package com.mivorio.dev897117.app1034306;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Tells the web screen's links apart and formats them for messages.
 */
final class UriUtils {

    /** Schemes the WebView loads itself or the web screen handles in its own branches. */
    private static final List<String> HANDLED_SCHEMES = Arrays.asList("http", "https", "file", "about", "data",
            "javascript", "tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube");

    private UriUtils() {
    }

    /** True for a scheme that only another app can open, such as an app's own "mivorio:" links. */
    static boolean isExternalScheme(Uri uri) {
        final String scheme = uri.getScheme();
        return scheme != null && !HANDLED_SCHEMES.contains(scheme.toLowerCase());
    }

    static boolean isWebUrl(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The link as text, with its escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its "http://" or "https://" and trailing "/". */
    static String formatDisplayUrl(String url) {
        String text = url.replaceFirst("^(?i)https?://", "");
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /** The number of a tel: link. */
    static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }
}
