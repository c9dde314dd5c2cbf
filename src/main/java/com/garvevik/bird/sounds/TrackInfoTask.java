package com.garvevik.bird.sounds;

import android.os.AsyncTask;

/**
 * Common base of the tasks that fetch track info for Audio73851's track info dialog. The activity
 * keeps the running one so it can cancel it; a cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
