/*
 * Fetches one page of news items from a remote endpoint and appends the ones that pass the
 * filters, followed by ad entries, to an RssListAdapter. execute() runs onPreExecute, then
 * doInBackground and then onPostExecute in sequence on the main dispatcher; only the network
 * request is moved to the IO dispatcher. All three steps share the scope's single Job, so cancel()
 * stops whatever is still running. lastDate is updated while items are parsed, so it can serve as
 * the cursor for requesting the next page.
 */
package net.cynerel.base

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import androidx.preference.PreferenceManager
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * リスト取得Task
 */
class NewSearchCoroutine(private val mContext: Context, private val mType: String, private var mSiteUrl: String, private val mAdapter: RssListAdapter, private val mUnixTime: Long, private val mFooterView: View?) :
    CoroutineScope {
    /**
     * Created once per coroutine object and applied to every title in onPostExecute.
     */
    private val mNgWordsCheck = NgWordsCheck(mContext)

    /**
     * Parent of every coroutine started through execute(). Cancelling it cancels them all.
     */
    private var job: Job = Job()

    /**
     * Decides which article URLs are allowed through. It is created once per coroutine object.
     */
    private var okNgSiteList: OkNgSiteList = OkNgSiteList(mContext)

    /** サーバーが送った最後の記事の日付 (除外したものも含む)。次のページはこれより古い記事 */
    var lastDate = ""

    /**
     * Main is used so that onPreExecute and onPostExecute can touch views and the adapter
     * directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job // +演算子で異なる複数の Element を型をつなげて1つの CoroutineContext として扱える

    /**
     * キャンセル
     */
    fun cancel() {
        Log.d("coroutine", "NewSearchCoroutine cancel")
        // If the request is still on the IO dispatcher, returning from withContext throws
        // CancellationException, so onPostExecute does not run.
        job.cancel()
    }

    /**
     * coroutine実行
     */
    fun execute() = launch {
        onPreExecute()
        val resp = doInBackground()
        onPostExecute(resp)
    }

    private fun onPreExecute() {
        // The context must be an Activity, or this cast throws. The footer is hidden while the
        // request is in progress.
        if (!(mContext as Activity).isFinishing) {
            mFooterView?.visibility = View.GONE
        }
    }

    private suspend fun doInBackground(): String = withContext(Dispatchers.IO) {
        /**
         * coroutineでの処理

         */

        var url = "http://feeds.example/2ch/cron/find_android_news.php?type=$mType"
        // A value of 0 or less omits the date parameter. A positive value is sent as the date that
        // pages are requested from.
        if (mUnixTime > 0) {
            url += "&date=$mUnixTime"
        }

        // Only type "3" sends the site URL, encoded as a query value.
        if (mType == "3") {
            url += "&url=" + URLEncoder.encode(mSiteUrl, "UTF-8")
        }

        Log.d("NewSearchCoroutine", mUnixTime.toString())
        Log.d("NewSearchCoroutine", mSiteUrl)
        Log.d("NewSearchCoroutine", url)

        // The response body is returned as-is and parsed on the main thread in onPostExecute.
        MyRequest.request(url, mContext)
    }

    private fun onPostExecute(result: String) {
        /**
         * coroutine終了後の処理

         */
        if (!(mContext as Activity).isFinishing) {
            mFooterView?.visibility = View.VISIBLE

            val historyDb = HistoryDB.getInstance(mContext)
            val bookmarkDb: BookmarkDB = BookmarkDB(mContext)

            // Only articleTitle is required. If it is missing, the JSONException ends the loop
            // here, so later items and the ads below are not added.
            try {
//                レスポンスをJSONArray経由でListItemに変換
                val contents = JSONArray(result)
                val jsonSize = contents.length()

                for (i in 0 until jsonSize) {
                    val itemObj: JSONObject = contents.getJSONObject(i)
                    val listItem = ListItem()
                    var articleUrl = ""

                    val articleTitle: String = itemObj.getString("articleTitle")
                    listItem.setTitle(articleTitle)

                    // URL
                    try {
                        articleUrl = itemObj.getString("link")
                        listItem.setArticleUrl(articleUrl)
                    } catch (e: JSONException) {
                    }

                    // ブログのURL
                    try {
                        // When both keys are present, origLink replaces link. If neither is
                        // present, the read and bookmark lookups use an empty string.
                        articleUrl = itemObj.getString("origLink")
                        listItem.setArticleUrl(articleUrl)
                    } catch (e: JSONException) {
                    }

                    listItem.setIsRead(historyDb.isRead(articleUrl))
                    listItem.setIsInBookmark(bookmarkDb.isInBookmark(articleUrl))

//                                   日付
                    try {
                        val unixTime: String = itemObj.getString("date")
                        // The server sends seconds. For example, "1700000000" becomes
                        // 1700000000000 ms, which is then formatted with the device's default time
                        // zone.
                        val date = Date(unixTime.toLong() * 1000)
                        listItem.setDate(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date))
                        // This is set before filtering, so excluded items still move the cursor.
                        // After the loop it holds the date of the last parseable item in server
                        // order.
                        lastDate = listItem.date
                    } catch (e: JSONException) {
                    } catch (e: NumberFormatException) {
                    }

                    try {
                        val pubDate: String = itemObj.getString("pubDate")
                        listItem.setPubDate(pubDate)
                    } catch (e: JSONException) {
                    }

                    try {
                        val blogTitle: String = itemObj.getString("blogTitle")
                        listItem.setSiteName(blogTitle)
                    } catch (e: JSONException) {
                    }

                    try {
                        val point: String = itemObj.getString("point")
                        listItem.setmPoint(point)
                    } catch (e: JSONException) {
                    }


                    // Items are excluded if the title contains "PR" anywhere (case-sensitive), if
                    // the URL is rejected by the site list, or if the title hits an NG word.
                    if (articleTitle.indexOf("PR") < 0 && okNgSiteList.isOk(listItem.getArticleUrl()) && mNgWordsCheck.isOk(
                            articleTitle
                        )
                    ) {
                        mAdapter.add(listItem)
                    }
                }

                // 広告のListItemをセットします
                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
                // Defaults to 1 when the preference has never been set. A value of 0 or less adds
                // no ads.
                val adCount = prefs.getInt("listAdEndOfList", 1)
                if (mType == "2") {
                    // 特選ZUCKS広告
                    for (i in 0 until adCount) {
                        // A rotating counter that persists across calls. For example, 5 adds
                        // "2000005" and stores 6, while 10001 adds "2010001", resets to 0 and
                        // stores 1.
                        var ad_index = prefs.getInt("indexForTokusenZucks", 1)
                        mAdapter.add((2000000 + ad_index).toString())
                        if (ad_index > 10000) {
                            ad_index = 0
                        }
                        prefs.edit().putInt("indexForTokusenZucks", ad_index + 1).apply()
                    }
                } else {
                    // リスト広告
                    for (i in 0 until adCount) {
                        val listAd = RssParserCoroutine.getListAdRandomNumber(mContext)
                        // Negative results are skipped, so this loop can add fewer than adCount
                        // entries.
                        if (listAd >= 0) {
                            mAdapter.add(listAd.toString())
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

}
