/*
 * Shows one tab per site in a ViewPager, and routes the toolbar to search, the special lists,
 * bookmarks, history and the site-list import. reload() builds a new SiteList from the database
 * and a new ViewPagerAdapter, cancelling the old adapter's jobs first. It runs at start-up and
 * whenever the bookmark or history screen returns RESULT_OK. mSiteList is null until the first
 * reload(), so the !! uses in onCreate and the menu handler rely on reload() having run.
 */
package net.cynerel.base

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import net.cynerel.base.history.HistoryActivity
import net.cynerel.base.search.SearchActivity

/**
 * メイン画面: サイトごとのタブ (ViewPager)
 */
class MainActivity : AppCompatActivity() {
    private var mViewPager: ViewPager? = null
    private var mAdapter: ViewPagerAdapter? = null
    private var mSiteList: SiteList? = null
    private lateinit var listLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // ブックマーク・履歴で削除があれば一覧を読み直す。URLのない行なら、その位置のタブを開く
        listLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                reload()
                // The position counts the list's header row, so the tab index is one less.
                val index = result.data?.getIntExtra("indexPosition", 0) ?: 0
                // For example, an indexPosition of 3 selects tab 2. A value of 0, or a missing
                // extra, leaves the current tab as it is.
                if (index > 0) {
                    mViewPager?.currentItem = index - 1
                }
            }
        }
        // setTheme runs before setContentView so that the inflated views use the chosen style. The
        // preference holds a style resource name, which is looked up by that name.
        setTheme(resources.getIdentifier(prefs.getString("theme_setting", getString(R.string.defaultTheme)), "style", packageName))
        setContentView(R.layout.main)
        val toolbar = findViewById<Toolbar>(R.id.main_tool_bar)
        toolbar.title = getString(R.string.app_name)
        toolbar.inflateMenu(R.menu.main_menu)
        toolbar.setOnMenuItemClickListener { onMenuItemSelected(it) }
        val searchView = toolbar.menu.findItem(R.id.main_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting a query clears focus from the search field, then starts SearchActivity
            // with the query in the "keyword" extra.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                startActivity(Intent(this@MainActivity, SearchActivity::class.java).putExtra("keyword", query))
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Returning false leaves typing to the SearchView itself, so nothing is searched
                // until the query is submitted.
                return false
            }
        })
        mViewPager = findViewById(R.id.pager)
        reload()
        // 初回起動 (サイト未登録) はサイト一覧を取り込む。終わると reload() が呼ばれる
        if (mSiteList!!.getCount() == 0) {
            GetCsvCoroutine(this, true).execute("")
        }
    }

    /**
     * SitesDB からタブを作り直す
     */
    fun reload() {
        // The old adapter's jobs are cancelled before the adapter is replaced, so its work does
        // not outlive it.
        mAdapter?.jobCancel()
        mSiteList = SiteList(this)
        mAdapter = ViewPagerAdapter(this, mSiteList!!)
        mViewPager?.adapter = mAdapter
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.main_refresh -> {
                // 全タブを未取得に戻し、今のタブのまま読み直す
                val position = mViewPager!!.currentItem
                mAdapter?.jobCancel()
                mAdapter?.clearAlreadyGet()
                // Setting the same adapter again makes the ViewPager rebuild its pages and reset
                // currentItem to 0, so the saved position is restored right after.
                mViewPager?.adapter = mAdapter
                mViewPager?.currentItem = position
            }
            // Type "2" opens the list that SearchActivity titles 特選. Type "3" below opens one
            // site's list, keyed by siteUrl.
            R.id.main_tokusen -> startActivity(Intent(this, SearchActivity::class.java).putExtra("type", "2"))
            R.id.main_site_list -> {
                // The site list is empty before the first import, and getSite would go out of
                // bounds on an empty list.
                if (mSiteList!!.getCount() > 0) {
                    val site = mSiteList!!.getSite(mViewPager!!.currentItem)
                    startActivity(
                        Intent(this, SearchActivity::class.java).putExtra("type", "3")
                            .putExtra("siteUrl", site.mSiteUrl).putExtra("title", site.mTitle)
                    )
                }
            }
            R.id.main_bookmark -> listLauncher.launch(Intent(this, BookmarkActivity::class.java))
            R.id.main_history -> listLauncher.launch(Intent(this, HistoryActivity::class.java))
            // The same import coroutine runs here with the mode "check", "delete" or "both"; at
            // first launch onCreate passes an empty string.
            R.id.main_csv_check -> GetCsvCoroutine(this, true).execute("check")
            R.id.main_csv_delete -> GetCsvCoroutine(this, true).execute("delete")
            R.id.main_csv_both -> GetCsvCoroutine(this, true).execute("both")
            else -> return false
        }
        // Handled items return true. Unknown ids return false in the else branch, so the toolbar
        // can pass them on.
        return true
    }

    override fun onDestroy() {
        mAdapter?.jobCancel()
        super.onDestroy()
    }
}
