/*
 * Checks that Site fetches a feed from the local server and turns it into list items, for an XML
 * feed, a JSON feed and three fetches that fail. Each test restarts the server over the sample
 * data through TestSupport.startServer. It then sets history, bookmarks and the NG preferences,
 * and only then builds the Site and calls getListItemArray.
 */
package net.cynerel.base

import androidx.preference.PreferenceManager
import net.cynerel.base.history.HistoryDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteTest {
    private val context = TestSupport.context

    @Before
    fun setUp() {
        // startServer also clears HistoryDB's cached instance, so nothing an earlier test read can
        // mark items here.
        TestSupport.startServer()
    }

    @Test
    fun rssFeedDropsPrTitlesAndMarksReadAndBookmarked() {
        val read = "http://news1.example/archives/1002.html"
        HistoryDB.getInstance(context).insert("t", read, "d", "s", "u")
        BookmarkDB(context).apply { insert("t", read, "d", "s", "u"); close() }
        // XML feeds are filtered by the PR check only.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ngWords", "天気").apply()

        val items = Site(context, "ニュース速報まとめ", "http://www.feeds.example/feeds/news1.xml", "http://news1.example/").getListItemArray()

        // Only the file name without ".html" is compared, so this checks which articles survive
        // and in what order.
        assertEquals(listOf("1001", "1002", "1004", "1005", "1006"), items.map { it.articleUrl.substringAfterLast("/").removeSuffix(".html") })
        assertEquals(listOf(read), items.filter { it.isRead }.map { it.articleUrl })
        assertEquals(listOf(read), items.filter { it.getIsInBookmark() }.map { it.articleUrl })
        // Every item is expected to carry the site URL and name given to the constructor.
        assertTrue(items.all { it.getmSiteUrl() == "http://news1.example/" && it.siteName == "ニュース速報まとめ" })
    }

    @Test
    fun jsonFeedDropsPrNgWordsAndExcludedSites() {
        // Unlike the XML case, both the NG word list and the excluded site list are expected to
        // apply to a JSON feed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("ngWords", "スマホ|").putString("ngSites", "game.example").apply()

        val items = Site(context, "最新記事一覧", "http://feeds.example/feeds/latest.json", "http://feeds.example/").getListItemArray()

        assertEquals(listOf("【速報】新しい駅が開業"), items.map { it.title })
        // The point value comes through as the string "12".
        assertEquals("12", items[0].getmPoint())
    }

    @Test
    fun failedFetchEndsInAnEmptyList() {
        // The two missing files get a 404 from StubServer.handle, because no such file exists
        // under the data folder; the third URL is on another host.
        for (url in listOf("http://feeds.example/feeds/missing.xml", "http://feeds.example/feeds/missing.json", "http://down.example/feed.json")) {
            val site = Site(context, "x", url, "http://x.example/")
            assertEquals(0, site.getListItemArray().size)
            // isAlreadyGet is expected to be set after a failed fetch, just as after a successful
            // one.
            assertTrue(site.isAlreadyGet)
        }
    }
}
