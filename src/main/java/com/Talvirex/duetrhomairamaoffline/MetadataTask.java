package com.Talvirex.duetrhomairamaoffline;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups (stream status, asset tags, file tags). A screen keeps the
 * running lookup in one field of this type and cancels it with cancel(boolean); a cancelled task
 * calls no listener.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
