package com.mivorio.dev897117.app1034306;

import android.os.AsyncTask;

/**
 * Base of the task that fetches a track's info for the info dialog; the screens keep the running one so they can
 * cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
