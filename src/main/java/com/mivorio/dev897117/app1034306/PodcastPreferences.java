package com.mivorio.dev897117.app1034306;

import android.content.Context;

/**
 * Player preferences the screens read on each start.
 */
public class PodcastPreferences {

    /** The player type to use; STREAM is the only player there is, so there is nothing to choose from. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
