package com.dorrevik.ng.util;

import android.os.AsyncTask;

/**
 * A background job whose result comes back on the main thread, used as AsyncTask is:
 * doInBackground, onPostExecute, execute.
 */
public abstract class CallbackTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
