/*
 * Each test seeds rows through the subclass's insert, opens a fresh screen with open() and then
 * checks the visible ListItem titles or drives the list, the toolbar menu, the search view and the
 * Yes button of the confirmation dialog. Paging, search, single and full deletion, opening an
 * article and the empty case are all checked the same way for both screens. isStored lets the
 * deletion tests check the database as well as the list.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The bookmark and history screens are twins over their own database; each subclass names its
 * screen and how a row gets into its database.
 */
abstract class ListScreenTest<T : AppCompatActivity>(
    private val screen: Class<T>,
    private val listId: Int,
    private val toolbarId: Int,
    private val emptyToast: String
) {
    protected val context = TestSupport.context

    /**
     * Must store a row that open() will list. Tests expect rows inserted later to appear above
     * earlier ones.
     */
    abstract fun insert(title: String, url: String)
    /**
     * True while the given URL is still in the subclass's database.
     */
    abstract fun isStored(url: String): Boolean

    @Before
    fun setUp() {
        TestSupport.startServer()
    }

    /**
     * Builds and fully sets up a new activity. Rows must be inserted before this call for the
     * screen to show them.
     */
    protected fun open(): T = Robolectric.buildActivity(screen).setup().get()

    protected fun list(activity: T) = activity.findViewById<ListView>(listId)

    protected fun titles(activity: T): List<String> {
        val list = list(activity)
        // Only ListItem rows are counted, so the footer and any other rows are dropped.
        return (0 until list.count).mapNotNull { (list.getItemAtPosition(it) as? ListItem)?.title }
    }

    private fun clickYes() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper until it is idle, so the work queued by the Yes button has finished
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun insertNumbered(count: Int) {
        // Article 1 is inserted first, so in newest-first order the list starts with the highest
        // number.
        for (i in 1..count) insert("記事 $i", "http://news1.example/archives/$i.html")
    }

    @Test
    fun theFooterLoadsTheNextHundred() {
        insertNumbered(105)
        val activity = open()
        // Of 105 rows only 100 are shown, starting with the newest, 記事 105.
        assertEquals(100, titles(activity).size)
        assertEquals("記事 105", titles(activity).first())
        // A search short of a page drops the footer; Back to the full list brings it back.
        search(activity, "記事 10")
        // "記事 10" matches 記事 10 and 記事 100 to 記事 105, which is seven titles and fewer than a page.
        assertEquals(7, titles(activity).size)
        activity.onBackPressed()
        assertEquals(100, titles(activity).size)
        val list = list(activity)
        // After Back the full list has a single footer view again.
        assertEquals(1, list.footerViewsCount)
        // The last position is the footer. Clicking it loads the remaining five rows, and with
        // nothing left the footer is removed.
        list.performItemClick(list.adapter.getView(list.count - 1, null, list), list.count - 1, -1)
        assertEquals((105 downTo 1).map { "記事 $it" }, titles(activity))
        assertEquals(0, list.footerViewsCount)
    }

    private fun search(activity: T, word: String) {
        val searchView = activity.findViewById<Toolbar>(toolbarId).menu.findItem(R.id.menu_search).actionView as SearchView
        // Submitting the query runs the search immediately.
        searchView.setQuery(word, true)
    }

    @Test
    fun searchByTitleThenBackReturnsToTheFullList() {
        insert("今日の天気", "http://news1.example/archives/1.html")
        insert("駅が開業", "http://news1.example/archives/2.html")
        insert("駅前の再開発", "http://news1.example/archives/3.html")
        val activity = open()
        search(activity, "駅")
        // Only titles containing 駅 remain, in newest-first order.
        assertEquals(listOf("駅前の再開発", "駅が開業"), titles(activity))
        activity.onBackPressed()
        assertEquals(listOf("駅前の再開発", "駅が開業", "今日の天気"), titles(activity))
    }

    @Test
    fun longPressAndYesDeletesOneRowAndBackReportsIt() {
        insertNumbered(2)
        val activity = open()
        val list = list(activity)
        // Position 1 is the newest row, 記事 2, which the following assertions expect to be gone.
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(1, null, list), 1, list.adapter.getItemId(1))
        clickYes()
        assertEquals(listOf("記事 1"), titles(activity))
        assertTrue(!isStored("http://news1.example/archives/2.html") && isStored("http://news1.example/archives/1.html"))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // After a deletion, Back finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun deleteAllEmptiesTheListAndTheDatabase() {
        insertNumbered(3)
        val activity = open()
        // This menu item clears everything after the same confirmation dialog.
        activity.findViewById<Toolbar>(toolbarId).menu.performIdentifierAction(R.id.menu_item3, 0)
        clickYes()
        assertEquals(emptyList<String>(), titles(activity))
        assertTrue((1..3).none { isStored("http://news1.example/archives/$it.html") })
    }

    @Test
    fun aTapOpensTheArticle() {
        insert("駅が開業", "http://news1.example/archives/1001.html")
        val activity = open()
        val list = list(activity)
        // With a single row inserted, that row is at position 1.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 0)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("http://news1.example/archives/1001.html", intent.getStringExtra("articleUrl"))
        assertEquals("駅が開業", intent.getStringExtra("title"))
    }

    @Test
    fun anEmptyDatabaseShowsItsToastAndCloses() {
        val activity = open()
        // With nothing stored, the screen shows the subclass's toast and finishes during setup.
        assertEquals(emptyToast, ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
