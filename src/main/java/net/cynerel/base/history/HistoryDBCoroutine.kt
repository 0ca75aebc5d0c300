/*
 * Records an article in the history database away from the main thread. execute launches a
 * coroutine on Main inside this scope's Job, switches to the IO dispatcher for the insert, then
 * comes back to Main. cancel stops work that is running or not yet started.
 */
package net.cynerel.base.history

import android.content.Context
import android.util.Log
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.ListItem

class HistoryDBCoroutine(private val mContext: Context) : CoroutineScope {
    /**
     * Parent of every coroutine that execute starts, so cancelling it stops them all.
     */
    private var job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        Log.d("coroutine", "HistoryDBCoroutine cancel")
        job.cancel()
    }

    /**
     * Returns the launched Job; after cancel, later launches in this scope start already
     * cancelled.
     */
    fun execute(url: String, listItem: ListItem) = launch {
        onPreExecute()
        doInBackground(url, listItem)
        onPostExecute()
    }

    private fun onPreExecute() {

    }

    private suspend fun doInBackground(url: String, listItem: ListItem): String {
        return withContext(Dispatchers.IO) {
            // insert also trims history to the preference cap; execute discards the returned
            // string.
            val instance = HistoryDB.getInstance(mContext)
            instance.insert(
                listItem.getTitle() as String,
                url,
                listItem.getDate() as String,
                listItem.getmSiteName(),
                listItem.getmSiteUrl()
            )
            "result"
        }
    }

    private fun onPostExecute() {

    }
}
