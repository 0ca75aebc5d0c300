/*
 * Runs a keyword news search as a coroutine and fills an RssListAdapter with the results.
 * execute() runs three steps in order on the main dispatcher: it hides the footer, fetches the
 * result text on the IO dispatcher, then parses it as a JSON array and adds the filtered
 * ListItems. All coroutines share one Job, so cancel() stops any running search. After parsing,
 * the date of the last item read is handed to a SearchActivity host, and mUnixTime, when positive,
 * is sent with the request as a date parameter.
 */
package net.cynerel.base.search

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.BookmarkDB
import net.cynerel.base.ListItem
import net.cynerel.base.MyRequest
import net.cynerel.base.OkNgSiteList
import net.cynerel.base.RssListAdapter
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck
import org.json.JSONArray
import org.json.JSONException

/**
 * 検索用
 * コルーチンで実行
 */
class SearchCoroutine(
    private val mContext: Context,
    private val mKeyword: String,
    private val mAdapter: RssListAdapter,
    var mUnixTime: Long,
    private val mHeaderView: View,
    private val mFooterView: View?
) : CoroutineScope {

    private var okNgSiteList: OkNgSiteList? = null
    private val mNgWordsCheck: NgWordsCheck
    /**
     * Parent of every coroutine launched here; once cancel() has cancelled it, later execute()
     * calls start already cancelled.
     */
    private var job: Job = Job()

    /**
     * Main plus the shared job, so the pre and post steps may touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    init {
        mNgWordsCheck = NgWordsCheck(mContext)
    }

    fun cancel() {
        job.cancel()
    }

    /**
     * doInBackground suspends until the request returns, so onPostExecute always gets its result.
     * mContext must be an Activity, because both UI steps cast it.
     */
    fun execute(): Job {
        return launch() {
            onPreExecute()
            val result = doInBackground()
            onPostExecute(result)
        }
    }

    private suspend fun doInBackground(): String = withContext(Dispatchers.IO) {
        // The keyword is encoded twice: for example "a b" becomes "a+b", then "a%2Bb".
        val encodedOnce = try {
            URLEncoder.encode(mKeyword, "UTF-8")
        } catch (e1: UnsupportedEncodingException) {
            e1.printStackTrace()
            ""
        }

        // キーワードを二重にURLエンコードする
        val encodedKeyword = try {
            URLEncoder.encode(encodedOnce, "UTF-8")
        } catch (e2: UnsupportedEncodingException) {
            e2.printStackTrace()
            ""
        }

        var url = "https://news-search.example/2ch/cron/find_android_news.php?type=31&keyword=$encodedKeyword"
        // Zero or negative mUnixTime searches without a date parameter.
        if (mUnixTime > 0) {
            url += "&date=$mUnixTime"
        }
        MyRequest.request(url, mContext)
    }

    private fun onPreExecute() {
        if (!(mContext as Activity).isFinishing) {
            if (mFooterView != null) {
                mFooterView.visibility = View.GONE
            }
        }
    }

    private fun onPostExecute(result: String) {
        if (!(mContext as Activity).isFinishing) {
            okNgSiteList = OkNgSiteList(mContext)
            val historyDB = HistoryDB.getInstance(mContext)
            val bookmarkDB = BookmarkDB(mContext)
            var item: ListItem? = null

            try {
                val json = JSONArray(result)
                val size = json.length()
                // リンクが取れなかった場合は直前の値を引き継ぐ
                var url: String = ""
                var index = 0
                while (index < size) {
                    val itemJson = json.getJSONObject(index)
                    item = ListItem()
                    val title = itemJson.getString("articleTitle")
                    item.setTitle(title)
                    try {
                        url = itemJson.getString("link")
                        item.setArticleUrl(url)
                    } catch (jsone: JSONException) {
                    }

                    // When both keys exist, origLink replaces link as the article URL.
                    try {
                        url = itemJson.getString("origLink")
                        item.setArticleUrl(url)
                    } catch (jsone: JSONException) {
                    }

                    // The read and bookmark flags use url, so an item lacking both link keys is
                    // checked against the previous item's URL.
                    item.setIsRead(historyDB.isRead(url))
                    item.setIsInBookmark(bookmarkDB.isInBookmark(url))

                    try {
                        val unixTimeStr: String = itemJson.getString("date")
                        // The date value is in seconds and is scaled to milliseconds, so "60"
                        // becomes 60000. It is then formatted in the device's default time zone.
                        val unixTime = java.lang.Long.valueOf(unixTimeStr) * 1000
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        val date = sdf.format(Date(unixTime))
                        item.setDate(date)
                    } catch (e: JSONException) {
                    }

                    try {
                        val pubDate = itemJson.getString("pubDate")
                        item.setPubDate(pubDate)
                    } catch (e: JSONException) {
                    }

                    try {
                        val siteName = itemJson.getString("blogTitle")
                        item.setSiteName(siteName)
                    } catch (e: JSONException) {
                    }

                    try {
                        val point = itemJson.getString("point")
                        item.setmPoint(point)
                    } catch (e: JSONException) {
                    }

                    // Titles containing "PR" anywhere are dropped. The rest are added only if both
                    // the site list and the NG word check accept them.
                    if (title.indexOf("PR") < 0) {
                        if (okNgSiteList != null && okNgSiteList!!.isOk(item.getArticleUrl()) && mNgWordsCheck.isOk(title)) {
                            mAdapter.add(item)
                        }
                    }

                    index++
                }
            } catch (e1: JSONException) {
                e1.printStackTrace()
            } finally {
                bookmarkDB.close()
                var targetDate: String = ""
                if (item != null) {
                    targetDate = item.getDate() as String
                }
                if (mContext is SearchActivity) {
                    mContext.setStartDate(targetDate)
                }
            }

            if (mFooterView != null) {
                mFooterView.visibility = View.VISIBLE
                // Only a search without a date (mUnixTime <= 0) with the oneHand preference on
                // sets the header height. The footer reappears in every case.
                if (mUnixTime <= 0) {
                    val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
                    val oneHand = pref.getBoolean("oneHand", false)
                    if (oneHand) {
                        val header = mHeaderView as TextView
                        header.height = 400
                    }
                }
            }
        }
    }
}
