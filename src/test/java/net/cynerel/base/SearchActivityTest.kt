/*
 * Tests the search screen in three modes: keyword search (keyword extra), one site's list (type 3
 * with siteUrl) and the tokusen list (type 2). open() builds the activity from string extras.
 * rows() keeps only ListItem and String rows, and footerShown() reports whether the list still
 * offers more results. Results arrive in the background, so each test waits on the list. Tests
 * that need their own data write a site list and feed to a temporary folder and serve it during a
 * block.
 */
package net.cynerel.base

import android.content.Intent
import android.widget.ListView
import androidx.preference.PreferenceManager
import java.io.File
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
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    /**
     * Holds the site list and feeds that a test serves instead of the stub data. JUnit deletes the
     * folder after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val context = TestSupport.context
    /**
     * Filters and the tokusen counter are read from these preferences, so they must be set before
     * open().
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun setUp() {
        TestSupport.startServer()
    }

    private fun open(vararg extras: Pair<String, String>): SearchActivity {
        val intent = Intent(context, SearchActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    private fun rows(activity: SearchActivity): List<Any> {
        val list = activity.findViewById<ListView>(R.id.search_list)
        // String rows are kept alongside articles because the tokusen list ends in them.
        return (0 until list.count).map { list.getItemAtPosition(it) }.filter { it is ListItem || it is String }
    }

    private fun titles(activity: SearchActivity) = rows(activity).filterIsInstance<ListItem>().map { it.title }

    private fun footerShown(activity: SearchActivity) = activity.findViewById<ListView>(R.id.search_list).footerViewsCount == 1

    /** One site, many.example, whose feed holds articles 1..15 (15 the newest), titled "[word] n". */
    private fun servingFifteenArticles(word: (Int) -> String, block: () -> Unit) {
        File(tmp.root, "feeds").mkdirs()
        File(tmp.root, "sites.csv").writeText("http://feeds.example/feeds/many.xml,http://many.example/,多い,,,,,,,,,,,ニュース\n")
        // Each title is word(n) followed by n. This lets a test make some articles match a filter
        // and others not.
        File(tmp.root, "feeds/many.xml").writeText("<rss><channel>" + (1..15).joinToString("") {
            "<item><title>${word(it)} $it</title><link>http://many.example/archives/$it.html</link><date>2026-12-01T${10 + it}:00:00+09:00</date></item>"
        } + "</channel></rss>")
        TestSupport.serving(tmp.root, block)
    }

    @Test
    fun keywordSearchListsFilteredMatchesAndOpensThem() {
        // Excludes news1's article 1005 through the ngSites preference.
        prefs.edit().putString("ngSites", "news1.example/archives/1005").apply()
        val activity = open("keyword" to "駅")
        TestSupport.waitFor { titles(activity).isNotEmpty() }
        // news1's 1001 and the aggregated feed's copy of it; 1005 is an excluded site.
        assertEquals(listOf("【速報】新しい駅が開業", "【速報】新しい駅が開業"), titles(activity))
        val list = activity.findViewById<ListView>(R.id.search_list)
        // Tapping position 1 must open news1's article 1001.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals("http://news1.example/archives/1001.html", shadowOf(activity).nextStartedActivity.getStringExtra("articleUrl"))
    }

    @Test
    fun theFooterPagesOnToOlderResultsUntilNoneAreLeft() {
        servingFifteenArticles({ "記事" }) {
            val activity = open("keyword" to "記事")
            // The first page holds StubServer.PAGE_SIZE results, newest first, so all 15 articles
            // can only be reached by paging.
            TestSupport.waitFor { titles(activity).size == StubServer.PAGE_SIZE }
            assertEquals("記事 15", titles(activity).first())
            val list = activity.findViewById<ListView>(R.id.search_list)
            // The last position is the footer. A click on it fetches the next, older page.
            list.performItemClick(list.adapter.getView(list.count - 1, null, list), list.count - 1, -1)
            TestSupport.waitFor { titles(activity).size == 15 }
            assertEquals((15 downTo 1).map { "記事 $it" }, titles(activity))
            // Another click finds nothing left, so the footer goes and the count stays at 15.
            list.performItemClick(list.adapter.getView(list.count - 1, null, list), list.count - 1, -1)
            TestSupport.waitFor { !footerShown(activity) }
            assertEquals(15, titles(activity).size)
        }
    }

    @Test
    fun aPageWhollyFilteredOutStillPagesOn() {
        // Articles 6 to 15 are titled with the NG word and are filtered out of the list.
        prefs.edit().putString("ngWords", "除外").apply()
        servingFifteenArticles({ if (it > 5) "除外" else "記事" }) {
            // The first page (15..6) is all NG words; its footer still reaches 5..1.
            val activity = open("type" to "3", "siteUrl" to "http://many.example/")
            TestSupport.waitFor { rows(activity).isNotEmpty() }
            assertEquals(emptyList<String>(), titles(activity))
            val list = activity.findViewById<ListView>(R.id.search_list)
            list.performItemClick(list.adapter.getView(list.count - 1, null, list), list.count - 1, -1)
            TestSupport.waitFor { titles(activity).isNotEmpty() }
            assertEquals((5 downTo 1).map { "記事 $it" }, titles(activity))
        }
    }

    @Test
    fun anEmptyResultShowsNoRows() {
        val activity = open("keyword" to "存在しない言葉")
        // The footer disappearing marks the search as finished. Only then can an empty result be
        // trusted.
        TestSupport.waitFor { !footerShown(activity) }
        assertEquals(emptyList<Any>(), rows(activity))
    }

    @Test
    fun tokusenListsArticlesThenItsAdIdsAndAdvancesTheCounter() {
        // The counter starts at 7. The list must end with the String 2000007, and the stored
        // counter must advance to 8.
        prefs.edit().putInt("indexForTokusenZucks", 7).apply()
        val activity = open("type" to "2")
        TestSupport.waitFor { rows(activity).lastOrNull() is String }
        // Nine rows in all, the last of them a String.
        assertEquals(9, rows(activity).size)
        assertEquals("2000007", rows(activity).last())
        assertEquals(8, prefs.getInt("indexForTokusenZucks", 0))
    }

    @Test
    fun anItemWithoutADateIsListedToo() {
        File(tmp.root, "feeds").mkdirs()
        File(tmp.root, "sites.csv").writeText("http://feeds.example/feeds/few.xml,http://few.example/,少ない,,,,,,,,,,,ニュース\n")
        // The second item has no date element and must still be listed after the dated one.
        File(tmp.root, "feeds/few.xml").writeText("<rss><channel><item><title>日付あり</title><link>http://few.example/1.html</link>" +
            "<date>2026-12-01T10:00:00+09:00</date></item><item><title>日付なし</title><link>http://few.example/2.html</link></item></channel></rss>")
        TestSupport.serving(tmp.root) {
            val activity = open("type" to "3", "siteUrl" to "http://few.example/")
            TestSupport.waitFor { titles(activity).isNotEmpty() }
            assertEquals(listOf("日付あり", "日付なし"), titles(activity))
        }
    }

    @Test
    fun oneSitesListHoldsOnlyThatSite() {
        val activity = open("type" to "3", "siteUrl" to "http://news1.example/")
        TestSupport.waitFor { titles(activity).isNotEmpty() }
        val items = rows(activity).filterIsInstance<ListItem>()
        // news1's feed holds five articles, and type 3 with its siteUrl lists only those.
        assertEquals(5, items.size)
        assertTrue(items.all { it.articleUrl.startsWith("http://news1.example/") })
    }
}
