package net.cynerel.base

import androidx.viewpager.widget.ViewPager
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        TestSupport.startServer()
    }

    @Test
    fun firstStartImportsSitesAndShowsTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        TestSupport.waitFor { (pager.adapter?.count ?: 0) > 0 }
        assertEquals(listOf("最新記事一覧", "ニュース速報まとめ"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        val list = pager.getChildAt(1) as? ListView ?: pager.focusedChild
        println(list)
    }
}
