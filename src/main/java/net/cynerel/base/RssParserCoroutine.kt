/*
 * Fills one tab's list. execute() reads the site's articles on the IO dispatcher, then on the main
 * thread adds them to the adapter, appends ad rows, removes the loading header and sets the click
 * handler. The scope combines Dispatchers.Main with its own Job, so cancel() stops the fetch and
 * anything still pending. The companion functions openArticle and setRead are also used by
 * SearchActivity to open a tapped row and mark it read.
 */
package net.cynerel.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ListView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import java.util.Random
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.history.HistoryDBCoroutine

/**
 * タブ1ページ分のRSS取得Task。取得した記事をアダプターに入れ、読み込み中表示を外す
 */
class RssParserCoroutine(
    private val mActivity: MainActivity,
    private val mAdapter: RssListAdapter,
    private val mListView: ListView,
    private val mPager: ViewPager,
    private val mSiteList: SiteList,
    private val mPosition: Int,
    private val mLoadingView: View,
    private val mWebViewIntent: Intent
) : CoroutineScope {
    /**
     * There is one Job per instance. After cancel(), anything launched in this scope is cancelled
     * at once, so fetching again needs a new instance.
     */
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        Log.d("coroutine", "RssParserCoroutine cancel")
        job.cancel()
    }

    fun execute() = launch {
        val site = mSiteList.getSite(mPosition)
        // The fetch and the database checks in Site run on the IO dispatcher.
        val items = withContext(Dispatchers.IO) { ArrayList(site.getListItemArray()) }
        // If the activity is finishing, the results are dropped instead of being written into its
        // views.
        if (mActivity.isFinishing) return@launch
        for (item in items) {
            mAdapter.add(item)
        }
        // リスト広告
        val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        // The preference sets how many ad rows follow the articles, with a default of 1. Each ad
        // row draws its own number, and a negative number adds nothing. Ads are added as String,
        // which is how RssListAdapter tells them apart from articles.
        for (i in 0 until prefs.getInt("listAdEndOfList", 1)) {
            val listAd = getListAdRandomNumber(mActivity)
            if (listAd >= 0) {
                mAdapter.add(listAd.toString())
            }
        }
        // The click handler is set only after loading. getItemAtPosition in openArticle counts any
        // remaining header rows, so the positions it receives line up with the items.
        mListView.removeHeaderView(mLoadingView)
        mListView.setOnItemClickListener { _, view, position, _ ->
            openArticle(mActivity, mListView, position, view, mWebViewIntent, site.mTitle)
        }
    }

    companion object {
        /**
         * タップした行を既読 (または未読) にして、行の色を変える
         */
        fun setRead(isRead: Boolean, context: Context, listView: ListView, position: Int, view: View) {
            // Header, footer and ad rows are not ListItem, so the safe cast gives null and nothing
            // changes.
            val item = listView.getItemAtPosition(position) as? ListItem ?: return
            item.isRead = isRead
            RssListAdapter.paintRead(view, isRead)
        }

        /**
         * 一覧の末尾に出す広告の番号。負の値なら広告を出さない
         */
        fun getListAdRandomNumber(context: Context): Int {
            val kinds = PreferenceManager.getDefaultSharedPreferences(context).getInt("listAdKinds", 1)
            // nextInt(kinds) gives a number from 0 to kinds-1. With the default of 1 it is always
            // 0, and a stored value of 0 or less turns ads off.
            return if (kinds <= 0) -1 else Random().nextInt(kinds)
        }

        /**
         * 記事の行をタップしたとき: 履歴に残して既読にし、WebViewActivity (設定 "browser" なら外部ブラウザ) で開く。
         * 広告の行は何もしない
         */
        fun openArticle(activity: Activity, listView: ListView, position: Int, view: View, intent: Intent, siteTitle: String?) {
            val item = listView.getItemAtPosition(position) as? ListItem ?: return
            val url = item.articleUrl
            // A null or empty URL also stops here, before anything is recorded or marked read.
            if (url.isNullOrEmpty()) return
            // History is written and the row is marked read before either browser starts, so both
            // paths leave the same state.
            HistoryDBCoroutine(activity).execute(url, item)
            setRead(true, activity, listView, position, view)
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("browser", false)) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                // The caller's intent is filled in and started. The caller's siteTitle is used
                // only when the item has no site name, and SearchActivity passes null there.
                intent.putExtra("articleUrl", url)
                intent.putExtra("siteUrl", item.getmSiteUrl())
                intent.putExtra("title", item.title)
                intent.putExtra("siteTitle", item.siteName.ifEmpty { siteTitle })
                intent.putExtra("articleDate", item.date)
                activity.startActivity(intent)
            }
        }
    }
}
