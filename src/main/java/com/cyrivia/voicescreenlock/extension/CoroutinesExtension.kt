/*
 * Runs a task in three steps within the given scope and returns its Job, so the caller can cancel
 * it.
 */
package com.cyrivia.voicescreenlock.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AsyncTask on coroutines: onPreExecute and onPostExecute run on the scope's dispatcher (Main
 * for lifecycleScope), doInBackground on Dispatchers.IO. Cancelling the scope drops the rest.
 */
fun <R> executeAsyncTask(
    scope: CoroutineScope,
    onPreExecute: () -> Unit,
    doInBackground: () -> R,
    onPostExecute: (R) -> Unit
): Job = scope.launch {
    onPreExecute()
    // withContext suspends without blocking the scope's thread and passes doInBackground's value
    // back. An exception thrown there skips onPostExecute.
    val result = withContext(Dispatchers.IO) {
        doInBackground()
    }
    onPostExecute(result)
}
