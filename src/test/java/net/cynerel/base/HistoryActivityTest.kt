/*
 * Runs the shared list-screen tests on the history screen, storing rows through the HistoryDB
 * singleton. It adds two tests: articles tapped in a site's search list appear newest first, and
 * the history_size preference limits how many rows remain.
 */
package net.cynerel.base

import android.content.Intent
import android.widget.ListView
import androidx.preference.PreferenceManager
import net.cynerel.base.history.HistoryActivity
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest : ListScreenTest<HistoryActivity>(
    HistoryActivity::class.java, R.id.history_list, R.id.history_tool_bar, "登録されていません"
) {
    override fun insert(title: String, url: String) {
        // The shared instance is used without closing, unlike the bookmark test's own handles.
        HistoryDB.getInstance(context).insert(title, url, "2026-12-10T09:00:00+09:00", "サイト", "")
    }

    override fun isStored(url: String) = HistoryDB.getInstance(context).isRead(url)

    @Test
    fun articlesTappedInAListAreListedNewestFirst() {
        val intent = Intent(context, SearchActivity::class.java).putExtra("type", "3").putExtra("siteUrl", "http://news1.example/")
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        val list = search.findViewById<ListView>(R.id.search_list)
        // More than three rows must have loaded before positions 2 and 1 can be tapped.
        TestSupport.waitFor { list.count > 3 }
        // Tapping 2 and then 1 makes row 1 the newest history entry. Each wait lets the history
        // write finish before the next tap.
        for (position in listOf(2, 1)) {
            list.performItemClick(list.adapter.getView(position, null, list), position, 0)
            TestSupport.waitFor { isStored((list.getItemAtPosition(position) as ListItem).articleUrl) }
        }
        assertEquals(listOf("【速報】新しい駅が開業", "今日の天気まとめ"), titles(open()))
    }

    @Test
    fun historyIsTrimmedToItsSize() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("history_size", "3").apply()
        for (i in 1..5) insert("記事 $i", "http://news1.example/archives/$i.html")
        // With a size of 3 and five inserts, only the three newest (5, 4 and 3) are listed, newest
        // first.
        assertEquals(listOf("記事 5", "記事 4", "記事 3"), titles(open()))
    }
}
