/*
 * Runs GetCsvCoroutine in each of its modes against the stub server's site list and checks which
 * titles SiteList holds afterwards. The only signal that the background run has finished is its
 * toast, so every run waits for the exact toast of its mode before reading the database. Tests
 * seed sites directly through SitesDB so that the delete and check modes have something to remove
 * or update.
 */
package net.cynerel.base

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GetCsvCoroutineTest {
    private val context = TestSupport.context

    @Before
    fun setUp() {
        TestSupport.startServer()
    }

    /**
     * The wait ends only when the latest toast equals the text expected for this mode. A different
     * result toast does not end it.
     */
    private fun run(mode: String, toast: String) {
        GetCsvCoroutine(context, true).execute(mode)
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == toast }
    }

    private fun titles(): List<String> {
        val sites = SiteList(context)
        return (0 until sites.getCount()).map { sites.getTitle(it) }
    }

    @Test
    fun fullImportSkipsDeletedAndHidesMarkedSites() {
        // An empty mode string is the full import. Only these two titles are left visible in
        // SiteList.
        run("", "初期化しました")
        assertEquals(listOf("最新記事一覧", "ニュース速報まとめ"), titles())
    }

    @Test
    fun deleteRemovesSitesMarkedDeleted() {
        SitesDB(context).apply { insert("閉鎖したブログ", "http://closed.example/", "http://feeds.example/feeds/closed.xml", "", ""); close() }
        SitesDB(context).apply { insert("残るサイト", "http://keep.example/", "http://feeds.example/feeds/keep.xml", "", ""); close() }
        run("delete", "削除しました")
        assertEquals(listOf("残るサイト"), titles())
    }

    @Test
    fun checkUpdatesFeedAddressByTitleThenAddsAndDeletes() {
        SitesDB(context).apply {
            insert("ニュース速報まとめ", "http://news1.example/", "http://feeds.example/old/news1.xml", "", "")
            insert("閉鎖したブログ", "http://closed.example/", "http://feeds.example/feeds/closed.xml", "", "")
            close()
        }
        run("check", "更新しました")
        // The seeded news1 site keeps first place and takes the server's feed address for the same
        // title. The closed site goes, and the server's other site is appended after it.
        assertEquals(listOf("ニュース速報まとめ", "最新記事一覧"), titles())
        assertEquals("http://feeds.example/feeds/news1.xml", SiteList(context).getSite(0).mRssFeedUrl)
    }

    @Test
    fun bothImportsAndDeletes() {
        // The "both" mode ends with the same toast as a full import, and the seeded closed site is
        // gone afterwards.
        SitesDB(context).apply { insert("閉鎖したブログ", "http://closed.example/", "http://feeds.example/feeds/closed.xml", "", ""); close() }
        run("both", "初期化しました")
        assertEquals(listOf("最新記事一覧", "ニュース速報まとめ"), titles())
    }

    @Test
    fun failedDownloadChangesNothing() {
        // Serving a folder that doesn't exist makes the CSV download fail, so no site is stored.
        TestSupport.serving(File("target/no-such-data")) {
            run("", "CSVファイルのダウンロードに失敗しました")
            assertEquals(emptyList<String>(), titles())
        }
    }
}
