/*
 * Shows the browsing history stored in HistoryDB as a paged list, newest `_id` first, 100 rows per
 * page. The list can be filtered by title, rows can be deleted one at a time or all at once, and a
 * right swipe opens the drawer. `onCreate` builds the toolbar, search box, drawer, swipe detector
 * and the list (a hidden header plus a "more" footer), then `historyList` loads the first page.
 * `offset` and `searchWord` are shared by `historyList`, `search` and `showMore` to decide which
 * page and filter the next footer tap fetches. `isDeleted` is set by either delete path and
 * decides whether the caller gets `RESULT_OK` or `RESULT_CANCELED` when the screen closes.
 */
package net.cynerel.base.history

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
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

import net.cynerel.base.ListItem
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter
import net.cynerel.base.RssParserCoroutine
import net.cynerel.base.WebViewActivity

class HistoryActivity : AppCompatActivity(), AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Row count already loaded. The next `showMore` call starts reading from here; it is advanced
     * by one page per full page read.
     */
    private var offset: Int = 0
    private var mAdapter: RssListAdapter? = null
    private var listView: ListView? = null
    private var toolbar: Toolbar? = null
    /**
     * Backing list handed to `mAdapter`; rows are added and removed through the adapter.
     */
    private var mItems: ArrayList<Any> = arrayListOf()

    //ページわけ表示のフッター
    var footerView: View? = null

    private var inOneHandMode: Boolean = false
    /**
     * Set by `delete` and `deleteAll`, and never reset afterwards. When the screen closes, true
     * means `RESULT_OK` is returned and false means `RESULT_CANCELED`.
     */
    private var isDeleted: Boolean = false

    /**
     * An empty value means the unfiltered history is shown. Any other value makes `showMore` and
     * the Back key work on the title search instead.
     */
    private var searchWord = ""

    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    private var navigationView: NavigationView? = null
    private var mSearchView: SearchView? = null

    private var mHistoryDBcoroutine : HistoryDBCoroutine? = null

    private var gestureDetector: GestureDetector? = null
    /**
     * Minimum rightward fling distance that opens the drawer. It is replaced in `onCreate` by the
     * "menu_display_sensitivity" preference.
     */
    private var swipe_min_distance : Int = 150
    /**
     * True after a fling and false after a long press. `onItemLongClick` ignores rows while it is
     * true, so a swipe is not taken as a delete request.
     */
    private var isPanningDetect : Boolean = false

    private lateinit var webViewLauncher : ActivityResultLauncher<Intent>

    /*
     * onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The launcher must be registered during `onCreate`, before the activity is started; item
        // taps later launch `WebViewActivity` through it.
        webViewLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) {
                result : ActivityResult ->
        }

        // テーマ設定
        setTheme(resources.getIdentifier(pref.getString("theme_setting", resources.getString(R.string.defaultTheme)), "style", packageName))
        // The style is resolved by name from the "theme_setting" preference. It is applied before
        // this call so the layout inflates with that theme.
        setContentView(R.layout.history)

        // ActionBarの代わりに ToolBar
        toolbar = findViewById<Toolbar>(R.id.history_tool_bar)   //Toolbar
        toolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        toolbar?.title = "履歴"
        toolbar?.subtitle = " - 長押しで削除できます"
        // Toolbar にメニューを設置する処理
        toolbar?.inflateMenu(R.menu.history_menu)
        // The toolbar menu reuses the drawer handler. Returning false leaves the click unconsumed
        // for any other handler.
        toolbar?.setOnMenuItemClickListener { menuItem ->
            onNavigationItemSelected(menuItem)
            false
        }

        this.searchWord = ""
        // This assumes `history_menu` gives `menu_search` a `SearchView` action view; the later
        // `!!` depends on that.
        mSearchView =  toolbar?.menu?.findItem(R.id.menu_search)?.actionView as SearchView
        mSearchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // 入力された文字列を処理する
            override fun onQueryTextSubmit(searchWord: String): Boolean {
                mSearchView?.clearFocus()
                // The old rows are cleared before `search` so its results replace the list instead
                // of being appended to it.
                mAdapter?.clear()
                activity.searchWord = searchWord
                search()
                // Returning false lets the `SearchView` also carry out its default submit
                // handling.
                return false
            }

            // 文字列入力中の処理
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        // Drawerオブジェクト取得
        mDrawerLayout = findViewById<DrawerLayout>(R.id.history_drawer_layout)
        // Passing the toolbar lets the toggle drive the navigation icon and open or close the
        // drawer from it.
        mDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        // Drawerイベント設定
        mDrawerLayout.addDrawerListener(mDrawerToggle)
        // アイコン状態を同期
        mDrawerToggle.syncState()

        // スワイプの判定感度を取得
        this.swipe_min_distance = (pref.getString("menu_display_sensitivity", "100") ?: "100").toInt()

        // スワイプイベント検出
        gestureDetector = GestureDetector(this, object : GestureDetector.OnGestureListener {
            override fun onLongPress(e: MotionEvent) {
                activity.isPanningDetect = false
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // There is no start event to measure from, so the fling cannot count as a swipe.
                if(e1 == null) {return false}
                activity.isPanningDetect = true
                // push to right
                return if (e2.x - e1.x > swipe_min_distance) {
                    // y方向の移動距離が100未満
                    if (100.toFloat() > Math.abs(e2.y - e1.y)) {
                        if (Math.abs(velocityX) > 200) {
                            mDrawerLayout.openDrawer(GravityCompat.START)
                            true
                        }
                        else false
                    } else false
                } else false
            }
            override fun onDown(e: MotionEvent): Boolean { return false }
            override fun onSingleTapUp(e: MotionEvent): Boolean { return false }
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {return false }
            override fun onShowPress(e: MotionEvent) { }
        })

        // Drawerメニュー
        navigationView = findViewById<NavigationView>(R.id.history_navigation_view)
        navigationView?.setNavigationItemSelectedListener(this)

        // A fresh screen starts with nothing deleted.
        isDeleted = false //一部でも削除したらtrue

        // 履歴の登録があれば表示、なければメッセージ。
        listView = findViewById<ListView>(R.id.history_list)
        listView?.onItemLongClickListener = this
        mItems = ArrayList()
        mAdapter = RssListAdapter(this, mItems, true)
        // `setIsAnimOn` is also called on every `search`.
        mAdapter!!.setIsAnimOn(true)

        // 片手モード設定
        inOneHandMode = pref.getBoolean("oneHand", false)
        // ヘッダビューを追加する。
        val headerView = TextView(this)
        // The header occupies list position 0. Article rows therefore start at position 1, and
        // `setSelection(1)` targets the first article.
        headerView.text = ""
        // 高さを0にして、見えなくする。
        headerView.height = 0
        // ヘッダビューの追加
        listView?.addHeaderView(headerView, null, false)

        // 片手モードの場合
        if (inOneHandMode) {
            // In one-hand mode the header is 400 tall instead of 0.
            headerView.height = 400
            // インデックス番号1からの表示
            listView?.setSelection(1)
        }
        // フッタの追加
        // LayoutInflaterの取得
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // xmlレイアウトファイルからViewを生成
        footerView = inflater.inflate(R.layout.footer, null)
        // The footer is selectable, so tapping it reaches the item click listener with id -1 and
        // loads the next page.
        listView?.addFooterView(footerView, null, true)
        // ListViewに対してadapterを設定
        listView?.adapter = mAdapter

        // This must run after the adapter is set, because the listener casts rows from the wrapped
        // adapter.
        setOnItemClickListener(listView, this)

        // 履歴一覧
        historyList()
    }

    override fun onDestroy() {
        // Only the coroutine started by the most recent item tap is held, so only that one is
        // cancelled.
        mHistoryDBcoroutine?.cancel()
        super.onDestroy()
    }

    /*
     * 履歴一覧
     */
    private fun historyList() {
        // 履歴一覧の取得
        val dbAdapter = HistoryDB.getInstance(this)
        // The last argument asks for the first page only. `showMore` later passes "offset,count"
        // strings for the following pages.
        val cursor = dbAdapter.query(
            null, null, null,
            "_id desc", ITEM_PER_PAGE.toString()
        )

        // Rows are appended to whatever the adapter already holds, so callers clear it first when
        // they need a fresh list.
        val rowCount = cursor.count // タイトルの件数
        if (rowCount > 0) {
            if (cursor.moveToFirst()) { // データを読み出すためのポインタを一番始めに置く()
                do {
                    val item = ListItem() //ListViewの1項目分

                    item.title = cursor.getString(cursor.getColumnIndex("article_title"))
                    item.articleUrl =
                        cursor.getString(cursor.getColumnIndex("article_address"))
                    item.date = cursor.getString(cursor.getColumnIndex("article_date"))
                    item.siteName = cursor.getString(cursor.getColumnIndex("site_title"))
                    item.isRead = true

                    mAdapter?.add(item)

                } while (cursor.moveToNext()) // 次のレコードに移動
            }
            //ページわけ処理
            if (rowCount < ITEM_PER_PAGE) {
                // A short page means there is nothing further to fetch, so the "more" footer is
                // removed.
                listView?.removeFooterView(footerView)
            } else {
                // A search short of a page may have removed the footer.
                if (listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
                // Example: a full first page of 100 rows sets offset to 100, so the next footer
                // tap reads rows 101 to 200.
                offset = ITEM_PER_PAGE
            }

            // 片手モードの場合
            if (inOneHandMode) {
                // インデックス番号1からの表示
                listView?.setSelection(1)
            }
        } else {
            Toast.makeText(this, "登録されていません", Toast.LENGTH_SHORT).show()
            // Empty history closes the screen. The caller receives RESULT_OK if entries were
            // deleted here, else RESULT_CANCELED.
            if (isDeleted) setResult(RESULT_OK, intent)
            // This is also reached from the Back key after a search is cancelled, if every entry
            // was deleted meanwhile.
            finish()
        }
        cursor.close()
        dbAdapter.close()
    }

    /**
     * Runs the same first-page load as `historyList`, but filtered by titles containing
     * `searchWord`. The word is bound as a LIKE argument with % on both sides, so it matches
     * anywhere in the title.
     */
    fun search() {
        val whereArg = "%${this.searchWord}%"
        val dbAdapter = HistoryDB.getInstance(this)
        val cursor = dbAdapter.query(null, "article_title like ?",  arrayOf(whereArg),
            "_id desc", ITEM_PER_PAGE.toString())

        val rowCount = cursor.count // タイトルの件数
        this.mAdapter?.setIsAnimOn(true)

        if (rowCount > 0) {
            // Safe to move without a check because `rowCount > 0` was confirmed just above.
            cursor.moveToFirst()
            do {
                val item = ListItem() //ListViewの1項目分

                item.title = cursor.getString(cursor.getColumnIndex("article_title"))
                item.articleUrl = cursor.getString(cursor.getColumnIndex("article_address"))
                item.date = cursor.getString(cursor.getColumnIndex("article_date"))
                item.siteName = cursor.getString(cursor.getColumnIndex("site_title"))
                item.isRead = true
                this.mAdapter?.add(item)
            } while (cursor.moveToNext()) // 次のレコードに移動

            //ページわけ処理
            if (rowCount < ITEM_PER_PAGE) {
                this.listView?.removeFooterView(footerView)
            } else {
                // An earlier short page may have removed the footer, so it is added back when this
                // page is full.
                if (listView?.footerViewsCount == 0) listView?.addFooterView(footerView, null, true)
                this.offset = ITEM_PER_PAGE
            }

            // 片手モードの場合
            if (this.inOneHandMode) {
                // インデックス番号1からの表示
                listView?.setSelection(1)
            }
        } else {
            // No rows are found, and the offset and footer are left as they were.
            Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }
        cursor.close()
        dbAdapter.close()
    }

    /*
     * Backボタン
     */
    override fun onBackPressed() {
        // While a search is active, Back clears the filter and reloads the unfiltered first page
        // instead of leaving the screen.
        if (!TextUtils.isEmpty(this.searchWord)) {
            this.searchWord = ""
            mSearchView?.setIconified(true)
            mSearchView?.onActionViewCollapsed()
            mSearchView?.clearFocus()
            // 検索結果を消してから一覧を読み直す
            mAdapter?.clear()
            this.historyList()

        } else {
            // The incoming intent is returned as-is; only the result code carries whether anything
            // was deleted.
            val returnIntent = intent
            // メニューが表示されていたら閉じる
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START)
            } else {
                if (this.isDeleted) {
                    setResult(RESULT_OK, returnIntent)
                } else {
                    setResult(RESULT_CANCELED, returnIntent)
                }
                this.finish()
            }
        }
    }

    // ---- リストの下端の処理(次の100件表示) ----
    fun showMore() {
        val dbAdapter = HistoryDB.getInstance(this)
        var cursor: Cursor
        // The branch must match the query that filled the list; otherwise pages from different
        // result sets would be mixed.
        cursor = if (this.searchWord=="") {
            dbAdapter.query(
                null, null, null,
                "_id desc", "$offset,$ITEM_PER_PAGE"
            )
        }else{
            dbAdapter.query(
                null, "article_title like ?",  arrayOf("%${this.searchWord}%"),
                "_id desc", "$offset,$ITEM_PER_PAGE"
            )
        }

        // タイトルの件数
        val rowCount = cursor.count
        if (rowCount > 0) {
            // データを読み出すためのポインタを一番始めに置く()
            if (cursor.moveToFirst()) {
                do {
                    val item = ListItem() //ListViewの1項目分
                    item.title = cursor.getString(cursor.getColumnIndex("article_title"))
                    item.articleUrl =
                        cursor.getString(cursor.getColumnIndex("article_address"))
                    item.date = cursor.getString(cursor.getColumnIndex("article_date"))
                    item.siteName = cursor.getString(cursor.getColumnIndex("site_title"))
                    item.isRead = true

                    mAdapter?.add(item)

                    // 次のレコードに移動
                } while (cursor.moveToNext())
            }
        }
        //ページわけ処理
        if (rowCount < ITEM_PER_PAGE) {
            listView?.removeFooterView(footerView)
        } else {
            // `offset` only grows after a full page, so a short page leaves it where that page
            // began.
            offset += ITEM_PER_PAGE
        }
        cursor.close()
        dbAdapter.close()
    }

    /*
     * 　長押しで、ＤＢに登録された過去履歴を削除する。
     */
    override fun onItemLongClick(
        parent: AdapterView<*>, view: View, position: Int, id: Long
    ): Boolean {
        // Header and footer positions report id -1, so they are excluded here along with long
        // presses that follow a fling.
        if (id >= 0 && !this.isPanningDetect) {
            val listView = parent as ListView
            val item = listView.getItemAtPosition(position) as ListItem
            val articleUrl = item.articleUrl

            //Now that the listView has been cast,
            //you can interact with it normally
            val title = item.title as String


            // Rows without an article URL are not offered for deletion, but the long press is
            // still consumed.
            if (!TextUtils.isEmpty(articleUrl)) {
                val activity = this
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("履歴から削除")
                    .setMessage("「$title」を削除します")
                    .setPositiveButton("Yes") { dialog, which -> activity.delete(articleUrl, listView, position) }
                    .setNegativeButton("Cancel") { dialog, which -> }
                    .show()
            }
            // Returning true keeps the long press from also firing the item click.
            return true
        }
        return false
    }


    /*
     * DBから単記事の履歴を削除する。
     */
    fun delete(url: String?, listView: ListView, position: Int) {
        val dbAdapter = HistoryDB.getInstance(this)

        //一記事の削除
        if (url != null) {
            dbAdapter.delete(url)
        }
        dbAdapter.close()

        // 削除があったことを記録
        this.isDeleted = true

        // Adding a header and footer makes the `ListView` wrap the adapter, so the
        // `RssListAdapter` has to be unwrapped before rows can be removed.
        val headerListAdapter = listView.adapter as HeaderViewListAdapter
        val adapter = headerListAdapter.wrappedAdapter as RssListAdapter
        // The row is removed by object, not by index, because the list position is offset by the
        // header.
        adapter.remove(listView.getItemAtPosition(position) as ListItem)
    }
    ///////////////////////////////////// ALL DELETE /////////////////////////////////////
    // ---- 削除メニュー選択 ----
    // Items of Drawer Menu
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handles both drawer items and toolbar menu clicks; the drawer is closed afterwards in
        // either case.
        when(item.itemId) {
            //検索入力フォームをタップ
            R.id.action_search -> mSearchView?.setIconified(false)
            //最上部へジャンプ
            R.id.menu_item1 -> listView?.setSelection(0)
            //最下部へジャンプ
            R.id.menu_item2 -> listView?.setSelection(this.mAdapter?.count ?: 0)
            //履歴削除
            R.id.menu_item3 -> deleteAllDialogShow()
        }

        mDrawerLayout.closeDrawer(GravityCompat.START)
        return true
    }
    // Items of ActionBar Menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when(item.itemId) {
            //最上部へジャンプ
            R.id.menu_item1 -> listView?.setSelection(0)
            //最下部へジャンプ
            R.id.menu_item2 -> listView?.setSelection((listView?.count ?: 1)-1)
            //履歴削除
            R.id.menu_item3 -> deleteAllDialogShow()
        }
        return true
    }

    // ---- 全部削除ダイアログ ----
    private fun deleteAllDialogShow() {
        val activity = this
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("削除の確認")
            .setMessage("すべての履歴を削除します")
            .setPositiveButton("Yes") { dialog, which -> activity.deleteAll(activity.listView) }
            .setNegativeButton("Cancel") { dialog, which -> }
            .show()
    }

    // ---- 閲覧履歴 すべて削除 ----
    fun deleteAll(listView: ListView?){
        val dbAdapter = HistoryDB.getInstance(baseContext)
        dbAdapter.deleteAll()
        this.isDeleted = true

        // The adapter is unwrapped from the `HeaderViewListAdapter` for the same reason as in
        // `delete`.
        val headerListAdapter = listView?.adapter as HeaderViewListAdapter
        val adapter = headerListAdapter.wrappedAdapter as RssListAdapter
        adapter.clear()
        listView?.removeFooterView(footerView)
    }


    /**
     * Every touch goes through the swipe detector before reaching any view. When the detector
     * reports a handled event, for example a fling that opened the drawer, the views never receive
     * it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // スワイプイベントの検知
        val detected = gestureDetector != null && gestureDetector!!.onTouchEvent(ev)
        return detected || super.dispatchTouchEvent(ev)
    }


    /*
     * 各記事のリンクタップ、webviewで表示するようにする。
     */
    fun setOnItemClickListener(pListView: ListView?, pActivity: Context) {
        pListView?.setOnItemClickListener { parent, v, position, id ->
            if (id<0) {
                // Footer ページわけ処理
                (pActivity as HistoryActivity).showMore()
                return@setOnItemClickListener
            }

            val listView = parent as ListView
            val item = listView.getItemAtPosition(position) as ListItem
            val articleUrl = item.articleUrl

            if (!articleUrl.isNullOrEmpty()) {
                val siteAddress = item.getmSiteUrl()
                val titleText = item.title as String

                val pref = PreferenceManager.getDefaultSharedPreferences(pActivity)

                // 既読にして背景色を変更。
                RssParserCoroutine.setRead(true, pActivity, listView, position, v)
                // A new coroutine is created per tap, replacing the one that `onDestroy` would
                // cancel.
                this.mHistoryDBcoroutine = HistoryDBCoroutine(pActivity)
                // 閲覧履歴に訪問日時追加
                this.mHistoryDBcoroutine?.execute(articleUrl, item)

                //ブラウザで表示
                if (pref.getBoolean("browser", false)) {
                    val uri = Uri.parse(articleUrl)
                    // An `ACTION_VIEW` intent lets the system choose the app that opens the URL.
                    pActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                //内部ブラウザで表示
                else {
                    val activity = pActivity as HistoryActivity
                    val application = activity.application
                    val intent = Intent(application, WebViewActivity::class.java)
                    // URL、サイトURL、タイトルを引き渡す
                    intent.putExtra("articleUrl", articleUrl)
                    intent.putExtra("siteUrl", siteAddress)
                    intent.putExtra("title", titleText)

                    activity.webViewLauncher.launch(intent)
                }
            } else {
                val activity = pActivity as HistoryActivity
                val intent = activity.intent
                // The tapped list position, which counts the header, is returned to the caller
                // under "indexPosition" with `RESULT_OK`.
                intent.putExtra("indexPosition", position)
                activity.setResult(RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    companion object {
        /**
         * Sets both the page size of each query and the full-page test that decides whether the
         * footer stays.
         */
        private const val ITEM_PER_PAGE = 100   // 1ページあたりの読み出し記事数
    }
}
