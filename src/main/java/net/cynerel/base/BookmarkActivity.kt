/*
 * Shows saved bookmarks from BookmarkDB as a list, newest first (ordered by _id desc), 100 rows
 * per page. A footer row loads the next page, and a title search reuses the same paging. onCreate
 * sets up the toolbar, search view, drawer, fling detector and list, then bookmarkList fills the
 * adapter. moreBookmark appends from offset, which bookmarkList and search set to ITEM_PER_PAGE
 * and moreBookmark advances. Tapping a row records it in HistoryDB and opens it in a browser or
 * WebViewActivity. Long-press and the menu delete one or all bookmarks, and isBookmarkDeleted
 * decides whether closing returns RESULT_OK or RESULT_CANCELED.
 */
package net.cynerel.base

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import kotlin.math.abs
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.history.HistoryDBCoroutine

class BookmarkActivity : AppCompatActivity(), AdapterView.OnItemLongClickListener,
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * Every touch reaches this detector from dispatchTouchEvent before normal dispatch; only its
     * fling handler acts, by opening the drawer.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * Minimum rightward fling distance in pixels that opens the drawer; the 150 set in init is
     * replaced in onCreate by the "menu_display_sensitivity" preference (default "100").
     */
    private var swipeMinDistance: Int = 0
    /**
     * Set true by every fling and false by a long press; onItemLongClick offers deletion only
     * while it is false.
     */
    private var isPanningDetect = false
    private var listView: ListView? = null
    /**
     * Present only while more rows may exist; it is removed once a page returns fewer than
     * ITEM_PER_PAGE rows, which also makes moreBookmark unreachable by click.
     */
    var footerView: View? = null
    /**
     * Row offset for the next page, used as the "offset,count" limit string in moreBookmark. For
     * example, after the first full page it is 100, so the next query is "100,100" and, if 100
     * rows come back, it becomes 200.
     */
    private var offset = 0
    private var mAdapter: RssListAdapter? = null
    /**
     * Backing list handed to RssListAdapter; rows are added and removed through the adapter.
     */
    private var mItems: MutableList<ListItem>? = null
    private var navigationView: NavigationView? = null
    private var mSearchView: SearchView? = null
    /**
     * From the "oneHand" preference; it enlarges the header spacer and scrolls past it after each
     * load.
     */
    private var inOneHandMode = false
    /**
     * Empty means the full list is shown; non-empty makes moreBookmark page through title matches
     * and makes Back clear the search instead of closing.
     */
    private var searchWord: String?
    private var mDrawerLayout: DrawerLayout? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var toolbar: Toolbar? = null
    /**
     * Set by either delete path; it turns the result into RESULT_OK when the screen closes with
     * Back or because the list became empty.
     */
    private var isBookmarkDeleted = false
    /**
     * Holds only the most recently started coroutine from an item click, so onDestroy cancels that
     * one alone.
     */
    private var mHistoryDBcoroutine: HistoryDBCoroutine? = null
    /**
     * Registered at the start of onCreate, before the activity starts, as
     * registerForActivityResult requires; its callback ignores the returned result.
     */
    private lateinit var webViewLauncher: ActivityResultLauncher<Intent>

    init {
        swipeMinDistance = 150
        searchWord = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContext = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        // activity を実行して結果を受け取るものを登録
        webViewLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
        }
        // The theme name from preferences is resolved to a style resource id and applied before
        // setContentView, so the layout inflates with it.
        val theme = prefs.getString("theme_setting", resources.getString(R.string.defaultTheme))
        setTheme(resources.getIdentifier(theme, "style", packageName))
        setContentView(R.layout.bookmark)
        toolbar = findViewById<Toolbar>(R.id.bookmark_tool_bar)
        toolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        toolbar?.setTitle("ブックマーク")
        toolbar?.setSubtitle(" - 長押しで削除できます")
        toolbar?.inflateMenu(R.menu.bookmark_menu)
        // Toolbar menu clicks share the drawer handler, so the same item ids behave the same from
        // both places.
        toolbar?.setOnMenuItemClickListener { menuItem ->
            onNavigationItemSelected(menuItem)
            false
        }

        // searchView
        searchWord = ""
        mSearchView = toolbar?.menu?.findItem(R.id.menu_search)?.getActionView() as SearchView
        mSearchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

            // The adapter is cleared before search appends matches, so results replace the shown
            // list rather than adding to it.
            override fun onQueryTextSubmit(query: String): Boolean {
                mSearchView?.clearFocus()
                mAdapter?.clear()
                searchWord = query
                search()
                return false
            }
        })

        mDrawerLayout = findViewById<DrawerLayout>(R.id.bookmark_drawer_layout)
        mDrawerToggle = ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        )
        // The toggle was created just above, so the non-null assertion holds here.
        mDrawerLayout?.addDrawerListener(mDrawerToggle!!)
        mDrawerToggle?.syncState()

        val swipeMinDisString =
            prefs.getString("menu_display_sensitivity", "100") as String
        swipeMinDistance = swipeMinDisString.toInt()
        gestureDetector =
            GestureDetector(appContext, object : GestureDetector.OnGestureListener {
                override fun onDown(e: MotionEvent): Boolean {
                    return false
                }

                override fun onShowPress(e: MotionEvent) {
                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return false
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    return false
                }

                override fun onLongPress(e: MotionEvent) {
                    isPanningDetect = false
                }

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    if (e1 == null) {
                        return false
                    }
                    // Any fling marks panning, whether or not it opens the drawer.
                    isPanningDetect = true
                    // Opens only for a mostly horizontal, rightward, fast fling. With
                    // swipeMinDistance 100, a fling from x=50 to x=200 (150 px) with 40 px of
                    // vertical drift and velocityX 800 opens the drawer; a leftward fling gives a
                    // negative difference and never does.
                    if (e2.x - e1.x > swipeMinDistance && 100 > abs(e2.y - e1.y) && abs(velocityX) > 200) {
                        mDrawerLayout?.openDrawer(GravityCompat.START)
                        return true
                    }
                    return false
                }
            })

        navigationView = findViewById<NavigationView>(R.id.bookmark_navigation_view)
        navigationView?.setNavigationItemSelectedListener(this)
        isBookmarkDeleted = false
        listView = findViewById<ListView>(R.id.bookmark_list)
        listView?.onItemLongClickListener = this
        mItems = ArrayList()
        mAdapter = RssListAdapter(appContext, mItems, true)
        mAdapter?.setIsAnimOn(true)
        inOneHandMode = prefs.getBoolean("oneHand", false)
        // This non-selectable header always takes position 0, so bookmarks start at position 1. In
        // one-hand mode it grows to 400 px to push content down, and setSelection(1) scrolls to
        // the first bookmark.
        val header = TextView(appContext)
        header.text = ""
        header.height = 0
        listView?.addHeaderView(header, null, false)
        if (inOneHandMode) {
            header.height = 400
            listView?.setSelection(1)
        }
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        footerView = inflater.inflate(R.layout.footer, null)
        // Added as selectable so its clicks reach the item listener, where its id of -1 triggers
        // moreBookmark.
        listView?.addFooterView(footerView, null, true)
        // Set after the header and footer are added; ListView then wraps it in a
        // HeaderViewListAdapter, which deleteBookmark and deleteAll unwrap.
        listView?.setAdapter(mAdapter)
        setOnItemClickListener(listView, appContext)

        // ブックマーク読み込み
        bookmarkList()
        setupBackPressedCallback()
    }

    override fun onDestroy() {
        Log.d("coroutine", "BookmarkActivity onDestroy") // Coroutine
        mHistoryDBcoroutine?.cancel()
        super.onDestroy()
    }

    // ブックマーク表示
    private fun bookmarkList() {
        val appContext = this
        var cursor: Cursor?
        val db = BookmarkDB(appContext)
        // First page: no filter, newest first, limited to "100" rows.
        cursor = db.query(null, null, null, "_id desc", ITEM_PER_PAGE.toString())
        val historyDB = HistoryDB.getInstance(appContext)
        val count = cursor.count
        if (count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val titleIndex = cursor.getColumnIndex("article_title")
                    val articleUrlIndex =
                        cursor.getColumnIndex("article_address")
                    val dateIndex = cursor.getColumnIndex("article_date")
                    val subjectIndex =
                        cursor.getColumnIndex("site_title")
                    val item = ListItem()
                    item.title = cursor.getString(titleIndex)
                    item.articleUrl = cursor.getString(articleUrlIndex)
                    item.date = cursor.getString(dateIndex)
                    item.siteName = cursor.getString(subjectIndex)
                    // Read state comes from HistoryDB for each row, one lookup per bookmark.
                    item.isRead = historyDB.isRead(item.articleUrl)
                    mAdapter?.add(item)
                } while (cursor.moveToNext())
            }
            if (count < ITEM_PER_PAGE) { // 続きなし footer を消す
                listView?.removeFooterView(footerView)
            } else {
                // A search short of a page may have removed the footer.
                if (listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
                // The next page starts at the 101st row.
                offset = ITEM_PER_PAGE // 101件目から
            }
            if (inOneHandMode) {
                listView?.setSelection(1)
            }
        } else { // お気にページなし
            Toast.makeText(appContext, "ブックマークが登録されていません", Toast.LENGTH_SHORT).show()
            // With no bookmarks, the screen closes immediately after the toast, telling the
            // caller of any bookmark deleted here.
            if (isBookmarkDeleted) setResult(RESULT_OK, intent)
            // Runs even when the list emptied after returning from a cleared search, so Back from
            // a search can close the screen if no bookmarks remain.
            finish()
        }
        // The cursor and database are closed after reading, including after finish() has been
        // requested.
        cursor.close()
        db.close()
    }

    /**
     * Matches bookmarks whose title contains searchWord via LIKE, newest first, up to one page. It
     * appends to the adapter without clearing, so callers clear it first. Unlike bookmarkList,
     * every result is marked read.
     */
    fun search() {
        val selectionArgs = arrayOf("%" + searchWord + "%")
        val appContext = this
        val db = BookmarkDB(appContext)
        val cursor = db.query(
            null,
            "article_title like ?",
            selectionArgs, "_id desc", ITEM_PER_PAGE.toString()
        )
        val count = cursor.count
        mAdapter?.setIsAnimOn(true)
        if (count > 0) { //cursorあり
            if (cursor.moveToFirst()) {
                do {
                    val titleIndex = cursor.getColumnIndex("article_title")
                    val articleUrlIndex =
                        cursor.getColumnIndex("article_address")
                    val dateIndex = cursor.getColumnIndex("article_date")
                    val subjectIndex =
                        cursor.getColumnIndex("site_title")
                    val item = ListItem()
                    item.title = cursor.getString(titleIndex)
                    item.articleUrl = cursor.getString(articleUrlIndex)
                    item.date = cursor.getString(dateIndex)
                    item.siteName = cursor.getString(subjectIndex)
                    item.isRead = true
                    mAdapter?.add(item)
                } while (cursor.moveToNext())
            }
            // A short result page removes the footer and leaves offset unchanged; a full page
            // restores the footer if an earlier short page removed it, and resets offset to 100.
            if (count < ITEM_PER_PAGE) { // 続きなし footer を消す
                listView?.removeFooterView(footerView)
            } else {
                if (listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
                offset = ITEM_PER_PAGE // 101件目から
            }
            if (inOneHandMode) {
                listView?.setSelection(1)
            }
        } else {
            // On no match the list stays as the caller left it (empty after a submit), and only a
            // toast is shown.
            Toast.makeText(appContext, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }
        cursor.close()
        db.close()
    }

    private fun setupBackPressedCallback() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the drawer first, then clears an active search, and only then closes
                // the screen.
                if (mDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout!!.closeDrawer(GravityCompat.START)
                } else {
                    if (!TextUtils.isEmpty(searchWord)) {
                        searchWord = ""
                        mSearchView?.setIconified(true)
                        mSearchView?.onActionViewCollapsed()
                        mSearchView?.clearFocus()
                        // 検索結果を消してから一覧を読み直す
                        mAdapter?.clear()
                        // The cleared list is refilled from the first page, which also resets
                        // offset and the footer.
                        bookmarkList()
                    } else {
                        // RESULT_OK signals the caller that bookmarks were deleted here.
                        if (isBookmarkDeleted) {
                            setResult(RESULT_OK, intent)
                        } else {
                            setResult(RESULT_CANCELED, intent)
                        }
                        finish()
                    }
                }
            }
        })
    }

    // 次の100件読み込みのための処理
    fun moreBookmark() {
        val appContext = this
        var cursor: Cursor
        val db = BookmarkDB(appContext)
        // The same query as bookmarkList or search, shifted by offset, so paging follows whichever
        // mode is active.
        if (searchWord == "") {
            cursor = db.query(null, null, null, "_id desc", "$offset,$ITEM_PER_PAGE")
        } else { // 検索結果の続き
            val selectionArgs = arrayOf("%$searchWord%")
            cursor = db.query(
                null,
                "article_title like ?",
                selectionArgs, "_id desc",
                "$offset,$ITEM_PER_PAGE"
            )
        }
        val count = cursor.count
        val historyDB = HistoryDB.getInstance(appContext)
        if (count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val titleIndex = cursor.getColumnIndex("article_title")
                    val articleUrlIndex =
                        cursor.getColumnIndex("article_address")
                    val dateIndex = cursor.getColumnIndex("article_date")
                    val subjectIndex =
                        cursor.getColumnIndex("site_title")
                    val item = ListItem()
                    item.title = cursor.getString(titleIndex)
                    item.articleUrl = cursor.getString(articleUrlIndex)
                    item.date = cursor.getString(dateIndex)
                    item.siteName = cursor.getString(subjectIndex)
                    // Appended rows take their read state from HistoryDB in both modes, unlike the
                    // first page of a search.
                    item.isRead = historyDB.isRead(item.articleUrl)
                    mAdapter?.add(item)
                } while (cursor.moveToNext())
            }
        }
        // An empty or partial page removes the footer without advancing offset; only a full page
        // moves offset forward by 100.
        if (count < ITEM_PER_PAGE) { // 続きなければ footer を消す
            listView?.removeFooterView(footerView)
        } else {
            offset += ITEM_PER_PAGE
        }
        cursor.close()
        db.close()
    }

    /**
     * A bookmark row shows a delete confirmation. Header and footer rows have id -1 and are
     * ignored, as are long presses that follow a fling. Returning true consumes the press so no
     * click fires afterwards.
     */
    override fun onItemLongClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ): Boolean {
        // フッタだったら削除しない
        if (id >= 0 && !isPanningDetect) {
            val listView = parent as ListView
            val url: String? = (listView.getItemAtPosition(position) as ListItem).articleUrl
            // Both lookups use the raw position, which already counts the header, so
            // getItemAtPosition returns the bookmark itself.
            val title: String = (listView.getItemAtPosition(position) as ListItem).title as String
            // Rows with an empty URL show no dialog, but the press is still consumed.
            if (!TextUtils.isEmpty(url)) {
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("ブックマークの削除")
                    .setMessage("「" + title + "」を削除します")
                    .setPositiveButton("Yes") { _, _ ->
                        deleteBookmark(url, listView, position)
                    }
                    .setNegativeButton("Cancel") { _, _ ->

                    }.show()
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Deletes by URL in BookmarkDB, then removes the same row from the adapter. The item is looked
     * up by position before removal, and that position includes the header offset.
     */
    fun deleteBookmark(url: String?, listView: ListView, position: Int) {
        val db = BookmarkDB(this)
        db.delete(url)
        db.close()
        isBookmarkDeleted = true
        val hadapter = listView.adapter as HeaderViewListAdapter
        val adapter = hadapter.wrappedAdapter as RssListAdapter
        val item = listView.getItemAtPosition(position) as ListItem
        adapter.remove(item)
    }

    /**
     * Serves both the drawer and the toolbar menu. It always closes the drawer and returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_search) { // searchView
            // Expands the search view and gives it focus for typing.
            mSearchView!!.setIconified(false)
        } else if (id == R.id.menu_item1) {
            listView!!.setSelection(0)
        } else if (id == R.id.menu_item2) {
            // The header takes position 0, so the last bookmark is at position count.
            listView!!.setSelection(mAdapter!!.count)
        } else if (id == R.id.menu_item3) {
            // Deletion happens only after the dialog's Yes.
            deleteAllDialogShow()
        }
        mDrawerLayout!!.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Unlike the drawer handler, menu_item2 here uses listView.count - 1, which counts the header
     * and footer, so it lands on the footer when one is shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val id = item.itemId
        if (id == R.id.menu_item1) {
            listView!!.setSelection(0)
        } else if (id == R.id.menu_item2) {
            listView!!.setSelection(listView!!.count - 1)
        } else if (id == R.id.menu_item3) {
            deleteAllDialogShow()
        }
        return true
    }

    private fun deleteAllDialogShow() {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("削除の確認")
            .setMessage("すべてのブックマークを削除します")
            .setPositiveButton("Yes") { _, _ ->
                deleteAll(listView)
            }
            .setNegativeButton("Cancel") { _, _ ->

            }.show()
    }

    /**
     * Clears every bookmark from the database and the adapter and removes the footer. The screen
     * stays open, and isBookmarkDeleted makes a later Back return RESULT_OK.
     */
    fun deleteAll(listView: ListView?) {
        val db = BookmarkDB(baseContext)
        db.deleteAll()
        db.close()
        isBookmarkDeleted = true
        val hadapter = listView!!.adapter as HeaderViewListAdapter
        val adapter = hadapter.wrappedAdapter as RssListAdapter
        adapter.clear()
        listView.removeFooterView(footerView)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // If the detector consumes an event, which only a qualifying fling does, normal dispatch
        // is skipped for that event. The list then never sees the end of that gesture.
        return gestureDetector!!.onTouchEvent(ev) || super.dispatchTouchEvent(ev)
    }

    // listView のクリック処理
    fun setOnItemClickListener(pListView: ListView?, pActivity: Context) {
        pListView!!.setOnItemClickListener { parent, view, position, id ->
            // フッタだったら続きを読み込み
            if (id < 0) {
                (pActivity as BookmarkActivity).moreBookmark()
                return@setOnItemClickListener
            }
            val listView = parent as ListView
            val url: String = (listView.getItemAtPosition(position) as ListItem).articleUrl

            if (!TextUtils.isEmpty(url)) {
                val siteUrl = (listView.getItemAtPosition(position) as ListItem).getmSiteUrl()
                val title: String = (listView.getItemAtPosition(position) as ListItem).title as String
                val date: String = (listView.getItemAtPosition(position) as ListItem).date as String
                val siteName = (listView.getItemAtPosition(position) as ListItem).getmSiteName()
                val prefs = PreferenceManager.getDefaultSharedPreferences(pActivity)
                val browserFlag = prefs.getBoolean("browser", false)
                // The row is recorded in history and its view recoloured as read before the page
                // is opened. The coroutine is then started with the item and kept so onDestroy can
                // cancel it.
                HistoryDB.getInstance(pActivity)
                    .insert(title, url, date, siteName, siteUrl)
                // 既読色に変更
                RssParserCoroutine.setRead(true, pActivity, listView, position, view)
                val coroutine = HistoryDBCoroutine(pActivity)
                mHistoryDBcoroutine = coroutine
                coroutine.execute(url, (listView.getItemAtPosition(position) as ListItem))
                // 外部ブラウザで開く
                if (browserFlag) {
                    val uri = Uri.parse(url)
                    pActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } else {
                    val activity = pActivity as BookmarkActivity
                    val intent =
                        Intent(activity.application, WebViewActivity::class.java)
                    intent.putExtra("articleUrl", url)
                    intent.putExtra("siteUrl", siteUrl)
                    intent.putExtra("title", title)
                    activity.webViewLauncher.launch(intent)
                }
            } else {
                // A row without a URL closes the screen and returns its list position as
                // "indexPosition" with RESULT_OK; the position counts the header, so the first
                // bookmark reports 1.
                val act = pActivity as BookmarkActivity
                val intent = act.intent
                intent.putExtra("indexPosition", position)
                act.setResult(RESULT_OK, intent)
                act.finish()
            }
        }
    }

    companion object {
        /**
         * Used both as the page size in query limits and as the step by which offset grows.
         */
        const val ITEM_PER_PAGE = 100 // オフセットの単位
    }
}
