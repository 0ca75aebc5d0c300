package net.cynerel.base

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import net.cynerel.base.history.HistoryDB
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Starts the stand-in server over the sample data and waits for work that runs on the IO
 * dispatcher and posts back to the main looper.
 */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Serves dir and gives the test a fresh history: HistoryDB is a process-wide singleton that
     * would otherwise keep the previous test's database.
     */
    fun startServer(dir: File = File("stubs/data")) {
        StubServer.start(dir)
        HistoryDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs block while the server serves dir instead of the sample data. */
    fun serving(dir: File, block: () -> Unit) {
        startServer(dir)
        try {
            block()
        } finally {
            StubServer.dataDir = File("stubs/data")
        }
    }

    /** Registers the sample site list as GetCsvCoroutine would, without a MainActivity. */
    fun importSites() {
        GetCsvCoroutine(context, false).execute("")
        waitFor { SiteList(context).getCount() > 0 }
    }

    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** The page's ListView while the first tab is current: ViewPager adds that page first, then its neighbour. */
    fun pageList(pager: ViewPager, position: Int): ListView {
        return (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<ListView>()[position]
    }
}
