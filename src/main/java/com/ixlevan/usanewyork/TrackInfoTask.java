package com.ixlevan.usanewyork;

import android.os.AsyncTask;

/**
 * A track-info lookup: the activity keeps the running one so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
