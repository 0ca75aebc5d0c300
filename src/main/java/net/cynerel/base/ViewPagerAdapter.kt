/*
 * Supplies the ViewPager pages, one per SiteList entry, each a newly built ListView filled by an
 * RssParserCoroutine that starts when the page is instantiated. Page count and titles come from
 * SiteList. instantiateItem builds the list with a loading header, an optional spacer and an
 * RssListAdapter, adds it to the pager and then starts the fetch. Only the most recently started
 * coroutine is remembered, and pager state is neither saved nor restored.
 */
package net.cynerel.base

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

@Suppress("DEPRECATION")
class ViewPagerAdapter(private val context: Context, private val mSiteList: SiteList) : PagerAdapter() {
    val webviewIntent = Intent(context, WebViewActivity::class.java)
    /**
     * Overwritten by every instantiateItem call, so it holds the last page built, which need not
     * be the page on screen.
     */
    var listView: ListView? = null
    private var rssParserCoroutine: RssParserCoroutine? = null

    fun getTitle(position: Int): String? {
        return mSiteList.getTitle(position)
    }
    override fun getPageTitle(position: Int): CharSequence?{
        return mSiteList.getTitle(position)
    }
    fun clearAlreadyGet(){
        mSiteList.clearAlreadyGet()
    }
    fun clearAlreadyGet(position: Int){
        mSiteList.clearAlreadyGet(position)
    }

    override fun getCount(): Int {
        return mSiteList.getCount()
    }

    /**
     * instantiateItem returns the ListView itself as the page key, so a plain equality check is
     * enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(pager: ViewGroup, position: Int): Any {
        listView = ListView(context)
        val listView = listView!!
        listView.setPadding(0, 0, 0, 0)
        listView.setFadingEdgeLength(0)    //ListViewの上下に表示される陰(fading edge)を消す
        if(context.resources.getBoolean(R.bool.card)){
            listView.divider = null
            listView.dividerHeight = 0
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Read on each page creation, so changing the preference only affects pages built
        // afterwards.
        val oneHand = preferences.getBoolean("oneHand", false)

        //ListViewにローディング中表示を追加
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.progress_bar, null)
        view.setPadding(0, 200, 0, 0)

        // Not selectable, so taps on it give no item click. The same view goes to the coroutine as
        // its progress indicator.
        listView.addHeaderView(view, null, false)

        //片手モードではListView先頭にダミーの余白を追加
        if (oneHand) {
            val tv = TextView(context)
            tv.text = ""
            tv.height = 400
            listView.addHeaderView(tv, null, false)
        }
        //RSSからデータを取得して選択した項目に応じた表示を行う
        listView.isNestedScrollingEnabled = true
        //◆選択したRSSの情報を取得して表示する◆
        val list: MutableList<MutableMap<String, Any>> = mutableListOf()
        Log.d("getSite", mSiteList.getTitle(position))
        // True only for the three listed titles or an empty title. For example, a page titled "特選"
        // gets true, and any other title gets false.
        val recommendEnable =
            when (mSiteList.getTitle(position)) {
                "最新記事一覧",
                "最近の人気記事",
                "特選",
                "",
                -> {true}
                else -> {false}
            }
        //アダプターを設定、これを使って画面にListViewを表示する
        val rssListAdapter = RssListAdapter(context, list, recommendEnable)
        listView.adapter = rssListAdapter

        //ViewPagerにListViewを挿入して表示
        val viewPager = pager as ViewPager
        viewPager.addView(listView)

        //非同期処理でRSSからdataを取得する
        rssParserCoroutine =
            RssParserCoroutine(
                context as MainActivity,        //呼び出し元
                rssListAdapter, //アダプター
                listView,       //ListView
                viewPager,      //ViewPager
                mSiteList,      //表示サイト情報、SiteList
                position,
                view,           //progress_bar
                webviewIntent
            ).also {
                // Started only after the ListView is attached, so the coroutine gets an adapter
                // and view that are already in the pager.
                it.execute()
            }
        return listView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Only detaches the view. A fetch still running for this page is not cancelled here.
        container.removeView(`object` as View)
    }

    /**
     * Cancels only the last coroutine started. Fetches for earlier pages keep running.
     */
    fun jobCancel(){
        if(rssParserCoroutine != null) rssParserCoroutine!!.cancel()
    }

    /**
     * Together with the null from saveState, pages are always rebuilt and their feeds fetched
     * again after recreation.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
    override fun saveState(): Parcelable? { return null }
}
