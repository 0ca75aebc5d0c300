/*
 * Tests the main screen against the stub server. The first start imports the site list, each shown
 * site gets a ViewPager tab whose list comes from its feed, and the toolbar menu opens the other
 * screens or runs the site-list modes again. start() waits until the pager has at least one tab,
 * and loadedPage() waits until a tab's list has no header, so assertions read finished rows. Tests
 * that need different server data write files to a temporary folder and serve that folder during a
 * block.
 */
package net.cynerel.base

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import java.io.File
import net.cynerel.base.history.HistoryActivity
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds the files one test serves. JUnit deletes the folder after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val context = TestSupport.context

    @Before
    fun setUp() {
        TestSupport.startServer()
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The adapter and its tabs appear only after a background load, so a missing adapter
        // counts as zero tabs.
        TestSupport.waitFor { (activity.findViewById<ViewPager>(R.id.pager).adapter?.count ?: 0) > 0 }
        return activity
    }

    private fun loadedPage(activity: MainActivity, position: Int): ListView {
        val list = TestSupport.pageList(activity.findViewById(R.id.pager), position)
        // A header view stays on the list while its feed loads, so a count of zero is taken to
        // mean the rows are final.
        TestSupport.waitFor { list.headerViewsCount == 0 }
        return list
    }

    private fun menu(activity: MainActivity, id: Int) {
        activity.findViewById<Toolbar>(R.id.main_tool_bar).menu.performIdentifierAction(id, 0)
    }

    @Test
    fun firstStartImportsTheSiteListAndShowsATabPerShownSite() {
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // The tab titles are those of the shown sites in import order, and the first start ends
        // with the full-import toast.
        assertEquals(listOf("最新記事一覧", "ニュース速報まとめ"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        assertEquals("初期化しました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTabListsItsFeedWithReadRowsAndAnAdRow() {
        TestSupport.importSites()
        // Article 1004 is marked read before the screen opens, so its row must come up in the read
        // colour.
        HistoryDB.getInstance(context).insert("t", "http://news1.example/archives/1004.html", "d", "s", "u")
        // Tab 1 lists its articles newest first and ends with a String row, not a ListItem.
        val list = loadedPage(start(), 1)
        val rows = (0 until list.count).map { list.getItemAtPosition(it) }
        assertEquals(listOf("【速報】新しい駅が開業", "今日の天気まとめ", "新しいスマホが発売", "駅前の再開発が決定", "週末のイベント情報"),
            rows.filterIsInstance<ListItem>().map { it.title })
        assertEquals("0", rows.last())
        // The row at position 2 must carry the read colour, while the unread row at position 0 has
        // no background.
        val readRow = list.adapter.getView(2, null, list)
        assertEquals(ContextCompat.getColor(context, R.color.read), (readRow.background as ColorDrawable).color)
        assertEquals(null, list.adapter.getView(0, null, list).background)
    }

    @Test
    fun tappingARowStoresHistoryMarksItReadAndOpensTheViewer() {
        TestSupport.importSites()
        val activity = start()
        val list = loadedPage(activity, 0)
        val row = list.adapter.getView(1, null, list)
        // The tap stores a history row in the background. Once HistoryDB reports the article as
        // read, both the item and its already-built view must show it as read.
        list.performItemClick(row, 1, 1)
        val item = list.getItemAtPosition(1) as ListItem
        TestSupport.waitFor { HistoryDB.getInstance(context).isRead(item.articleUrl) }
        assertTrue(item.isRead)
        assertEquals(ContextCompat.getColor(context, R.color.read), (row.background as ColorDrawable).color)
        // With the browser preference off, the tap starts the viewer with the article's URL,
        // title, site title and date as extras.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("http://news1.example/archives/1001.html", intent.getStringExtra("articleUrl"))
        assertEquals("【速報】新しい駅が開業", intent.getStringExtra("title"))
        assertEquals("ニュース速報まとめ", intent.getStringExtra("siteTitle"))
        assertEquals("2026-12-10T09:00:00+09:00", intent.getStringExtra("articleDate"))

        // With the browser preference on, a tap starts an ACTION_VIEW intent on the article URL
        // instead.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("browser", true).apply()
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals((list.getItemAtPosition(2) as ListItem).articleUrl, view.dataString)
    }

    @Test
    fun aSiteWhoseFeedIsDownShowsAnEmptyTab() {
        // A site list with one site whose feed file is not on the served folder.
        File(tmp.root, "sites.csv").writeText("http://feeds.example/feeds/gone.xml,http://gone.example/,消えたサイト,,,,,,,,,,,ニュース\n")
        TestSupport.serving(tmp.root) {
            val list = loadedPage(start(), 0)
            // The tab still finishes loading, with no ListItem rows.
            assertEquals(0, (0 until list.count).count { list.getItemAtPosition(it) is ListItem })
        }
    }

    @Test
    fun menuOpensTheOtherScreensAndRunsTheSiteListModes() {
        TestSupport.importSites()
        val activity = start()
        val shadow = shadowOf(activity)
        menu(activity, R.id.main_bookmark)
        // Bookmarks and history are started for a result. The other entries are started plainly.
        assertEquals(BookmarkActivity::class.java.name, shadow.nextStartedActivityForResult.intent.component!!.className)
        menu(activity, R.id.main_history)
        assertEquals(HistoryActivity::class.java.name, shadow.nextStartedActivityForResult.intent.component!!.className)
        // The tokusen entry starts a screen of type 2. The site-list entry starts SearchActivity
        // with type 3 on the feeds host.
        menu(activity, R.id.main_tokusen)
        assertEquals("2", shadow.nextStartedActivity.getStringExtra("type"))
        menu(activity, R.id.main_site_list)
        shadow.nextStartedActivity.let {
            assertEquals(SearchActivity::class.java.name, it.component!!.className)
            assertEquals("3", it.getStringExtra("type"))
            assertEquals("http://feeds.example/", it.getStringExtra("siteUrl"))
        }
        val searchView = activity.findViewById<Toolbar>(R.id.main_tool_bar).menu.findItem(R.id.main_search).actionView as SearchView
        searchView.setQuery("駅", true)
        // Submitting a query in the main search view starts a screen that carries the keyword
        // extra.
        assertEquals("駅", shadow.nextStartedActivity.getStringExtra("keyword"))

        // Each site-list mode runs in turn. The toasts are reset after each mode so the next wait
        // cannot match the previous text.
        for ((id, toast) in listOf(R.id.main_csv_check to "更新しました", R.id.main_csv_delete to "削除しました", R.id.main_csv_both to "初期化しました")) {
            menu(activity, id)
            TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == toast }
            ShadowToast.reset()
        }
    }

    @Test
    fun refreshReloadsTheTabsFromTheServer() {
        TestSupport.importSites()
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // The selected tab must stay the same across the refresh.
        pager.currentItem = 1
        loadedPage(activity, 0)
        File(tmp.root, "feeds").mkdirs()
        // Serves a copy of the stub data with one news1 article retitled, so only a reload from
        // the server can show 更新後の記事.
        File("stubs/data/sites.csv").copyTo(File(tmp.root, "sites.csv"))
        File(tmp.root, "feeds/news1.xml").writeText(File("stubs/data/feeds/news1.xml").readText().replace("週末のイベント情報", "更新後の記事"))
        TestSupport.serving(tmp.root) {
            menu(activity, R.id.main_refresh)
            assertEquals(1, pager.currentItem)
            // Takes the pager's list children at this point. The wait passes once any of them
            // shows the new title.
            val lists = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<ListView>()
            TestSupport.waitFor { lists.any { list -> (0 until list.count).any { (list.getItemAtPosition(it) as? ListItem)?.title == "更新後の記事" } } }
        }
    }

    @Test
    fun aResultFromBookmarksReloadsAndOpensTheGivenTab() {
        TestSupport.importSites()
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val adapterBefore = pager.adapter
        menu(activity, R.id.main_bookmark)
        val started = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK with indexPosition 2, as if the bookmark screen had returned.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("indexPosition", 2))
        // The result replaces the pager adapter, and index 2 leaves tab 1 selected.
        assertTrue(pager.adapter !== adapterBefore)
        assertEquals(1, pager.currentItem)
    }
}
