/*
 * Runs the shared list-screen tests on the bookmark screen, storing rows through BookmarkDB. It
 * adds one test: articles bookmarked from the viewer's toolbar are listed newest first, and
 * tapping a row starts an activity for a result that carries that row's article URL.
 */
package net.cynerel.base

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookmarkActivityTest : ListScreenTest<BookmarkActivity>(
    BookmarkActivity::class.java, R.id.bookmark_list, R.id.bookmark_tool_bar, "ブックマークが登録されていません"
) {
    /**
     * Each call opens its own database handle and closes it after the insert. It uses a fixed
     * date, the site name "サイト" and an empty last field.
     */
    override fun insert(title: String, url: String) {
        BookmarkDB(context).apply { insert(title, url, "2026-12-10T09:00:00+09:00", "サイト", ""); close() }
    }

    /**
     * The answer is read before the handle is closed and is then returned.
     */
    override fun isStored(url: String) = BookmarkDB(context).run { isInBookmark(url).also { close() } }

    @Test
    fun bookmarksFromTheViewerAreListedNewestFirstAndOpen() {
        for ((url, title) in listOf("http://news1.example/archives/1.html" to "最初", "http://news1.example/archives/2.html" to "次")) {
            val intent = Intent(context, WebViewActivity::class.java).putExtra("articleUrl", url).putExtra("title", title)
            val viewer = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            // Each viewer gets the URL and title through its intent and is bookmarked through its
            // toolbar menu. The second article added is therefore the newest.
            viewer.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.menu_item_bookmark, 0)
        }
        val activity = open()
        assertEquals(listOf("次", "最初"), titles(activity))
        // Opened as from history, without a date or site name: the row still opens.
        val list = list(activity)
        // The asserted URL shows that position 1 holds the newest bookmark, 2.html.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 0)
        assertEquals("http://news1.example/archives/2.html", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("articleUrl"))
    }
}
