/*
 * Drives WebViewActivity under Robolectric against the local server and checks its behaviour. It
 * covers how an article URL is loaded, the toolbar menu, how links are routed, switching to a
 * mirror on an HTTP error, the theme, the ad chain, swipe-back, back, and the long-press dialogs.
 * Each test opens a fresh activity with open() and then calls its handlers directly. These are the
 * menu through the toolbar, the WebViewClient and long-click listener through their shadows, and
 * the SwipeBack through dispatched touch events. Results are read from shadows: the last loaded
 * URL, the started intents, toasts and the reload and goBack counts.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.hannesdorfmann.swipeback.SwipeBack
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val context = TestSupport.context
    private val article = "http://news1.example/archives/1001.html"

    @Before
    fun setUp() {
        // startServer also resets the HistoryDB singleton, so each test starts with empty history.
        TestSupport.startServer()
    }

    /**
     * Passes the extras the activity reads (article and site URLs, titles and date); setup() runs
     * it through create, start and resume before the test touches it.
     */
    private fun open(url: String = article): WebViewActivity {
        val intent = Intent(context, WebViewActivity::class.java).putExtra("articleUrl", url)
            .putExtra("siteUrl", "http://news1.example/").putExtra("title", "【速報】新しい駅が開業")
            .putExtra("siteTitle", "ニュース速報まとめ").putExtra("articleDate", "2026-12-10T09:00:00+09:00")
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private fun webView(activity: WebViewActivity) = activity.findViewById<WebView>(R.id.webView1)

    /**
     * performIdentifierAction runs the item's handler as a tap would, without any view being
     * clicked.
     */
    private fun menu(activity: WebViewActivity, id: Int) {
        activity.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(id, 0)
    }

    /**
     * A minimal request for calling the client's callbacks by hand; it reports a main-frame GET
     * with a gesture and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Calls the listener the activity set on the WebView; the hit test result set beforehand
     * decides which dialog appears.
     */
    private fun longPress(webView: WebView) {
        shadowOf(webView).onLongClickListener.onLongClick(webView)
    }

    @Test
    fun anArticleLoadsThroughTheNoScriptWrapperAndAnImageDirectly() {
        val loaded = shadowOf(webView(open())).lastLoadedUrl
        // Only the prefix is checked: the article URL is percent-encoded into url=, followed by
        // no_ad=true and a date parameter whose value is left unchecked.
        assertTrue(loaded, loaded.startsWith("http://noscript-host.example/2ch/android_2.php?url=http%3A%2F%2Fnews1.example%2Farchives%2F1001.html&no_ad=true&date="))
        // A URL ending in an image file is expected to load as is, without the wrapper.
        assertEquals("http://feeds.example/img/sample.png", shadowOf(webView(open("http://feeds.example/img/sample.png"))).lastLoadedUrl)
    }

    @Test
    fun menuActionsDoTheirJobs() {
        val activity = open()
        val shadow = shadowOf(activity)
        menu(activity, R.id.menu_item_bookmark)
        assertEquals("ブックマークに追加しました", ShadowToast.getTextOfLatestToast())
        // The second press finds the URL already stored and shows a different toast rather than
        // adding it again.
        menu(activity, R.id.menu_item_bookmark)
        assertEquals("ブックマークに追加済です", ShadowToast.getTextOfLatestToast())
        BookmarkDB(context).apply { assertTrue(isInBookmark(article)); close() }

        menu(activity, R.id.menu_item_share)
        shadow.nextStartedActivity.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            // Sharing goes through a chooser; the inner intent's text is the title, a space, then
            // the article URL.
            val send = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("【速報】新しい駅が開業 $article", send.getStringExtra(Intent.EXTRA_TEXT))
        }
        menu(activity, R.id.menu_item_open_browser)
        shadow.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(article, it.dataString)
        }
        menu(activity, R.id.menu_item_reload)
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
        // The menu and onRefresh both reload the page, so the count goes from 1 to 2.
        activity.onRefresh()
        assertEquals(2, shadowOf(webView(activity)).reloadInvocations)
        // Zoom results are not checked; these calls only have to run without error.
        menu(activity, R.id.menu_item_zoom_in)
        menu(activity, R.id.menu_item_zoom_out)
        // Without setCanGoBack(true) the shadow reports no history, and the back item would not
        // reach goBack.
        shadowOf(webView(activity)).setCanGoBack(true)
        menu(activity, R.id.menu_item_back)
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)
        // Forward must leave the activity open; only revert finishes it, with RESULT_OK.
        menu(activity, R.id.menu_item_forward)
        assertFalse(activity.isFinishing)
        menu(activity, R.id.menu_item_revert)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
    }

    @Test
    fun linksAreRoutedByHost() {
        val activity = open()
        val webView = webView(activity)
        // The client is the one the activity installed; calling it here sidesteps any real page
        // load.
        val client = shadowOf(webView).webViewClient
        val shadow = shadowOf(activity)

        // A link on the article's own site returns true and is reloaded through the wrapper.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://news1.example/page/2.html")))
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://noscript-host.example/2ch/android_2.php?url=http%3A%2F%2Fnews1.example%2Fpage%2F2.html"))

        // A link on the NoScript list is taken over by its wrapper, not loaded raw as well.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://other.example/archives/5.html")))
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://noscript-host.example/2ch/android_2.php?url=http%3A%2F%2Fother.example%2Farchives%2F5.html"))

        // A page on another host that isn't wrapped opens a new WebViewActivity for a result, with
        // the link as articleUrl.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://other.example/page.html")))
        shadow.nextStartedActivityForResult.intent.let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("http://other.example/page.html", it.getStringExtra("articleUrl"))
        }

        // This host is expected to open in a Custom Tab, which is recognised by the session extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://twitter.com/someone")))
        shadow.nextStartedActivity.let {
            assertTrue(it.hasExtra(CustomTabsIntent.EXTRA_SESSION))
            assertEquals("https://twitter.com/someone", it.dataString)
        }

        // A mailto link is handed to another app through an ACTION_VIEW-style intent that carries
        // the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:info@news1.example")))
        assertEquals("mailto:info@news1.example", shadow.nextStartedActivity.dataString)
    }

    @Test
    fun anHttpErrorOnTheWrapperSwitchesToTheNextMirror() {
        for (scheme in listOf("http", "https")) {
            val webView = webView(open("$scheme://news1.example/archives/1001.html"))
            val client = shadowOf(webView).webViewClient
            // webView.url is the wrapper URL that open() loaded, which is also the URL the error
            // is reported for.
            val wrapper = webView.url
            client.onReceivedHttpError(webView, request(wrapper), WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", emptyMap(), ByteArrayInputStream(ByteArray(0))))
            client.onPageFinished(webView, wrapper)
            assertEquals(wrapper.replace("$scheme://noscript-host.example", "$scheme://mirror-host.example"), shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun theThemeSettingColoursTheScreen() {
        // Set before open(), because the theme is expected to apply when the activity is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme_setting", "MyCustomTheme.Red").apply()
        val value = android.util.TypedValue()
        open().theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
        assertEquals(0xFFD32F2F.toInt(), value.data)
    }

    @Test
    fun theAdBarRunsThroughTheStandInsToNoAd() {
        val activity = open()
        // The ad SDK classes on the test classpath answer every load with a failure posted to the
        // main looper, so waitFor keeps idling the looper until five loads have been counted; no
        // response is kept and the banner container stays empty.
        TestSupport.waitFor { activity.adLoadCount == 5 }
        assertTrue(activity.adResponses.isEmpty())
        assertEquals(0, activity.findViewById<android.widget.LinearLayout>(R.id.adViewBelow).childCount)
    }

    @Test
    fun theFallbackBetweenPangleAndFiveAdEndsWhenBothFail() {
        // The ratios are written before create(), which is the only lifecycle step this test runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("webviewAmazonBannerRatio", 0)
            .putInt("webviewLineFiveAdBannerRatio", 50).apply()
        val intent = Intent(context, WebViewActivity::class.java).putExtra("articleUrl", article).putExtra("title", "記事")
        Robolectric.buildActivity(WebViewActivity::class.java, intent).create()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // Runs at most ten posted tasks; the looper must then be idle, so the failure callbacks
        // must stop rather than keep posting new loads.
        repeat(10) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue(looper.isIdle)
    }

    @Test
    fun swipeBackFromTheLeftEdgeClosesTheScreen() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("webview_swipe_back", true).apply()
        val activity = open()
        // SwipeBack.attach makes itself the activity's content view, so it is the parent of the
        // layout's root.
        val swipeBack = webView(activity).rootView.findViewById<android.view.View>(R.id.main_drawer_layout).parent as SwipeBack
        val y = 300f
        // The down event at x=10 sets downX. The move to 60 has dx=50 and no vertical change, so
        // the drag may start and is intercepted. The move to 150 then reaches onTouchEvent and
        // sets the offset to 150-10=140.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 150f)) {
            swipeBack.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        assertEquals(140f, swipeBack.offset)
        // At x=310 the offset becomes 300, and lifting there is expected to be past a third of the
        // width, so the activity finishes.
        swipeBack.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 310f, y, 0))
        swipeBack.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 310f, y, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backFinishesWhenTheViewerHasNoHistory() {
        val activity = open()
        // With no page history, back finishes the activity with RESULT_OK instead of going back in
        // the WebView.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun longPressOnAnImageSavesItAsPngThroughTheDocumentPicker() {
        // Mounted storage and the notification permission let the save run through to the
        // notification counted at the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(TestSupport.context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val activity = open()
        val webView = webView(activity)
        // An image hit makes the long-press dialog offer save as item 0 and image search as item
        // 1.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://feeds.example/img/sample.png"))
        longPress(webView)
        shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        // Saving asks the user for a target through the document picker, for a PNG.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("image/png", picker.type)

        val uri = Uri.parse("content://documents/saved.png")
        val out = ByteArrayOutputStream()
        // Writes to this URI land in out, and receiveResult hands the URI back as if the user had
        // picked it.
        shadowOf(activity.contentResolver).registerOutputStream(uri, out)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // The image is written asynchronously; waitFor idles the main looper until the success
        // toast appears.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "画像を保存しました" }
        // The first four bytes are checked against the PNG signature, which shows the file was
        // written in PNG format.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), out.toByteArray().copyOf(4))
        assertEquals(1, shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun longPressOnAnImageOffersAnImageSearch() {
        val activity = open()
        val webView = webView(activity)
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://feeds.example/img/sample.png"))
        longPress(webView)
        shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        // The search URL is the imageSearchUrl string followed by the percent-encoded image URL.
        assertEquals(context.getString(R.string.imageSearchUrl) + "http%3A%2F%2Ffeeds.example%2Fimg%2Fsample.png", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun longPressOnALinkCopiesOrSharesItsUrl() {
        val activity = open()
        val webView = webView(activity)
        val link = "http://news1.example/archives/1002.html"
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link))
        longPress(webView)
        // For a link hit, item 0 copies the URL to the clipboard and item 1 shares it through a
        // chooser.
        shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())

        longPress(webView)
        shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
