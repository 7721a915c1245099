package com.valtavio.RickWarrenTeachings;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details. The screens hold it to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
