package com.galvotor.djbadliar;

import android.os.AsyncTask;

/**
 * Common supertype of the track info lookups (stream status, tags of a remote file, tags of a
 * bundled file), so an activity can keep the running one in a single field and cancel it. Each
 * lookup hands its result to its handler in onPostExecute, so a cancelled lookup reports nothing.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
