package org.quatetix.library.downloader.core;

import android.os.AsyncTask;

/**
 * The background task that HttpHandler runs: doInBackground on a worker thread, publishProgress
 * delivered in order on the main looper, cancellable.
 */
public abstract class CustomThreadAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
}
