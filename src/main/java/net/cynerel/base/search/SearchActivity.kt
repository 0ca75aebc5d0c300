/*
 * Shows a paged article list from a keyword search or a server list, and loads more each time the
 * footer is tapped. load() starts a SearchCoroutine or a NewSearchCoroutine with mUnixTime as the
 * paging point. For the second kind, setStartDate() moves that point back after each page, or
 * removes the footer when no date can be parsed. Each load replaces the stored coroutine
 * reference, so onDestroy cancels the latest one of each kind.
 */
package net.cynerel.base.search

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import java.text.ParseException
import java.text.SimpleDateFormat
import net.cynerel.base.NewSearchCoroutine
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter
import net.cynerel.base.RssParserCoroutine
import net.cynerel.base.WebViewActivity

/**
 * 検索結果とサーバーの記事一覧。extra "keyword" ならキーワード検索 (SearchCoroutine)、
 * "type" (と type "3" では "siteUrl") ならその一覧 (NewSearchCoroutine)。フッターで古い記事を読み込む
 */
class SearchActivity : AppCompatActivity() {
    private var listView: ListView? = null
    private var headerView: TextView? = null
    private var footerView: View? = null
    private var mAdapter: RssListAdapter? = null
    private var mKeyword: String? = null
    private var mType: String = ""
    private var mSiteUrl: String = ""
    /**
     * Seconds since the epoch; it stays 0 until setStartDate parses a date.
     */
    private var mUnixTime: Long = 0
    private var mSearchCoroutine: SearchCoroutine? = null
    private var mNewSearchCoroutine: NewSearchCoroutine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The theme is set before setContentView so that the inflated views use it.
        setTheme(resources.getIdentifier(pref.getString("theme_setting", resources.getString(R.string.defaultTheme)), "style", packageName))
        setContentView(R.layout.search)
        mKeyword = intent.getStringExtra("keyword")
        mType = intent.getStringExtra("type") ?: ""
        mSiteUrl = intent.getStringExtra("siteUrl") ?: ""
        val toolbar = findViewById<Toolbar>(R.id.search_tool_bar)
        // The title falls back from the keyword, to the "title" extra, to a fixed label chosen by
        // type.
        toolbar.title = mKeyword ?: intent.getStringExtra("title") ?: if (mType == "2") "特選" else "記事一覧"

        listView = findViewById(R.id.search_list)
        // 片手モードの余白。SearchCoroutine が最初のページで 400 に広げる
        headerView = TextView(this).also { it.height = 0 }
        // The header is added as not selectable, so taps on it are ignored.
        listView?.addHeaderView(headerView, null, false)
        footerView = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.footer, null)
        // The footer is added as selectable, so tapping it reaches the item click listener and
        // loads the next page.
        listView?.addFooterView(footerView, null, true)
        // true makes every row show its site name, because the results mix sites.
        mAdapter = RssListAdapter(this, ArrayList<Any>(), true)
        listView?.adapter = mAdapter
        listView?.setOnItemClickListener { _, view, position, id ->
            // フッタなら続き (古い記事) を読み込む
            if (id < 0) {
                load()
            } else {
                // siteTitle is null, so openArticle takes each item's own site name.
                RssParserCoroutine.openArticle(this, listView!!, position, view, Intent(this, WebViewActivity::class.java), null)
            }
        }
        load()
    }

    private fun load() {
        val keyword = mKeyword
        if (keyword != null) {
            // Only the keyword path receives the header view, for the one-hand margin.
            mSearchCoroutine = SearchCoroutine(this, keyword, mAdapter!!, mUnixTime, headerView!!, footerView).also { it.execute() }
        } else {
            val coroutine = NewSearchCoroutine(this, mType, mSiteUrl, mAdapter!!, mUnixTime, footerView)
            mNewSearchCoroutine = coroutine
            coroutine.execute().invokeOnCompletion {
                // サーバーが送った最後の記事 (除外したものも含む) の日付から次のページを読む
                setStartDate(coroutine.lastDate)
            }
        }
    }

    /**
     * 次のページはこの日時 ("yyyy-MM-dd'T'HH:mm:ss") より古い記事。空なら続きはないのでフッターを外す
     */
    fun setStartDate(date: String) {
        try {
            // parse reads the date in the device time zone, and getTime is in milliseconds, so
            // dividing by 1000 gives seconds. An empty or malformed string throws ParseException.
            mUnixTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date)!!.time / 1000
        } catch (e: ParseException) {
            // Removing the footer ends paging, because after onCreate the footer tap is the only
            // way load() runs again.
            listView?.removeFooterView(footerView)
        }
    }

    override fun onDestroy() {
        mSearchCoroutine?.cancel()
        mNewSearchCoroutine?.cancel()
        super.onDestroy()
    }
}
