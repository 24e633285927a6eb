package com.mivorio.dev897117.app1034306;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner service, which this build does not include: no ad is
 * loaded or shown.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load the content banner into container. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would refresh the banners when a screen restarts. */
    public static void refresh() {
    }
}
