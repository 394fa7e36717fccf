/*
 * Connects AsyncTask's varargs entry point to a single-source lookUp. Subclasses implement lookUp
 * for the background work and onPostExecute for delivering the result, so execute(source) is the
 * only call a caller needs.
 */
package com.ixlevan.usanewyork;

import android.os.AsyncTask;

/**
 * A track-info lookup of one source. The activity keeps the running one so that it can cancel it,
 * and may start it through this type, raw, as Radio98279 does.
 */
abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result>
{
    /** Erased to Object[], so a raw execute(url) reaches lookUp too. */
    @Override
    protected final Result doInBackground(Source... sources)
    {
        // Only the first source is looked up and any others are ignored. An execute call with no
        // argument would fail here, because sources[0] does not exist.
        return lookUp(sources[0]);
    }

    /** Looks the source up, off the main thread. */
    abstract Result lookUp(Source source);
}
