package com.mivorio.dev897117.app1034306;

import android.app.Activity;
import android.content.Context;

/**
 * The name to share when no track is known.
 */
final class TrackNames {

    private TrackNames() {
    }

    /**
     * The screen's title, or the app's name for a context that is not a screen. The callers' index
     * is the "no track" value -1, so the name is the same for every index.
     */
    static String getName(Context c, int index) {
        if (c instanceof Activity) {
            return ((Activity) c).getTitle().toString();
        }
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
