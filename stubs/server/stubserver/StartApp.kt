// The start: runs MainActivity under Robolectric (the app's host here) against StubServer over
// stubs/data, and prints the tab titles and the rows of the first tab. Not a test; the README runs
// it by name.
package stubserver

import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import java.io.File
import net.cynerel.base.ListItem
import net.cynerel.base.MainActivity
import net.cynerel.base.R
import net.cynerel.base.TestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServer.start(File("stubs/data"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        TestSupport.waitFor { (pager.adapter?.count ?: 0) > 0 }
        val list = TestSupport.pageList(pager, 0)
        TestSupport.waitFor { list.headerViewsCount == 0 }
        println("tabs: " + (0 until pager.adapter!!.count).joinToString(" | ") { pager.adapter!!.getPageTitle(it).toString() })
        for (i in 0 until list.count) {
            val row = list.getItemAtPosition(i)
            println(if (row is ListItem) "  ${row.date}  ${row.title}  [${row.siteName}]" else "  (ad $row)")
        }
    }
}
