/*
 * Shows one article in a NestedWebView, loading article-like pages through a proxy base URL that
 * carries the real address in its url query parameter, and turns each proxy address back into the
 * plain article URL kept in mUrl. Link taps pass through MyWebViewClient.handleUri, which picks
 * the proxy, a new instance of this activity, ChromeTabs or an external intent, while
 * onPageFinished swaps to a fallback proxy host when the proxy page returns an HTTP error. The
 * bottom banner area is filled by a weighted draw: several Amazon bids where the highest CPM wins,
 * otherwise FiveAd or Pangle, each able to fall back to the other, redrawn by adRunnable while
 * resumed. Image saving runs checkPermission, then a save-location picker, then
 * SaveImgFileCoroutine with the chosen URI and saveImgUrl. onCreate must set mNoScriptUrlBase,
 * advertisingIDQuery and adHandler before the first load and before onResume runs.
 */
package net.cynerel.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdBannerListener
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.DTBAdView
import com.amazon.device.ads.MRAIDPolicy
import com.amazon.device.ads.SDKUtilities
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdCustomLayout
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.google.android.material.navigation.NavigationView
import com.hannesdorfmann.swipeback.Position
import com.hannesdorfmann.swipeback.SwipeBack
import com.socdm.d.adgeneration.ADG
import jp.co.imobile.sdkads.android.ImobileSdkAd
import jp.co.imobile.sdkads.android.ImobileSdkAdListener
import net.cynerel.base.services.SaveImgFileCoroutine
import net.cynerel.base.util.readCsvWithOpenCSV
import net.cynerel.base.webview.NestedWebView
import java.io.UnsupportedEncodingException
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Random

/**
 * The activity is its own listener for drawer menu items, FiveAd load results, Amazon banner view
 * events and pull-to-refresh, so those callbacks all read and write the fields below directly.
 */
class WebViewActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    FiveAdLoadListener, DTBAdBannerListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * adHandler runs on the main looper and adRunnable reposts itself after each banner redraw.
     * Both are lateinit and built in onCreate, so onResume, onPause and onDestroy depend on
     * onCreate having finished.
     */
    private lateinit var adHandler: Handler
    private lateinit var adRunnable: Runnable
    var mProgressBar: ProgressBar? = null
    var mProgressBarHorizontal: ProgressBar? = null
    var mSaveImgFileCoroutine: SaveImgFileCoroutine? = null
    /**
     * The image address the next save should fetch. The startForResult callback reads it when the
     * picker returns, which is after the long-press code has stored it, even though that code
     * calls checkPermission first.
     */
    var saveImgUrl = ""
    var mToolbar: Toolbar? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var gestureDetector: GestureDetector? = null
    private var mWebView: NestedWebView? = null
    var mTitle = ""
    /**
     * Holds the current page in plain, decoded form with the proxy wrapping removed. It is set
     * from the intent in onCreate and rewritten on every onPageStarted. handleUri compares hosts
     * against it, and bookmark, share and open-in-browser all use it.
     */
    private var mUrl = ""
    /**
     * Keeps the URL the activity was started with. Links that contain it are reloaded through the
     * proxy with the advertising ID attached.
     */
    private var mUrlFirst = ""
    private var mNoScriptUrl: String? = null
    private var mSiteUrl: String? = null
    private var mSiteTitle: String? = null
    private var mArticleDate: String? = null
    /**
     * showBannerAdAll sets this before onCreate builds the first proxy URL, so a title naming a
     * video already adds &no_ad=true to the first load.
     */
    private var mTitleIncludeYoutube = false
    /**
     * Chosen once in onCreate from the https or http list. onPageFinished may later replace its
     * host with a fallback host, and every proxy URL built afterwards uses the new host.
     */
    private var mNoScriptUrlBase = ""
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var adLinearLayout: LinearLayout? = null
    private var bannerAd: PAGBannerAd? = null
    private var mAdView: ADG? = null
    /**
     * numOfStart is compared with timeToAdWebview to gate banners and with timeToPageAd to gate
     * in-page ads. The ratio fields are relative weights for the banner draw, not percentages.
     */
    private var numOfStart = 0
    private var timeToAdWebview = 0
    private var webviewAmazonBannerRatio = 0
    /**
     * The banner redraw period in milliseconds. onResume starts the cycle only when this is above
     * zero.
     */
    private var webviewAdRefreshInterval: Long = 20000
    private var webviewImobileBannerRatio = 0
    private var webviewPangleBannerRatio = 0
    private var webviewLineFiveAdBannerRatio = 0

    // FiveAd
    private lateinit var fiveAdCustomLayout: FiveAdCustomLayout

    var mNavigationView: NavigationView? = null

    private var swipeBackTransformer: MySlideSwipeBackTransformer? = null
    private var swipeBack: SwipeBack? = null
    private var advertisingID: String? = null
    private var advertisingIDQuery: String = ""

    // メニューを開くスワイプの最小距離
    private var swipeMinDistance = 150

    /**
     * Becomes true when the toolbar preference is on. When it stays false, the first proxy URL
     * gets &blank=false.
     */
    var isNeedTopBlank = false
    var mTitleBar = false
    var toolBarDef = false

    companion object {
        private const val LOG_TAG = "SimpleAdSample"
    }

    /**
     * Tracks proxy failures across two callbacks. onReceivedHttpError flags a failed proxy page,
     * and the following onPageFinished retries on another host. afterError makes the next finished
     * page clear history, so back navigation cannot reach the failed entry.
     */
    private inner class MyWebViewClient : WebViewClient() {
        var list: MutableList<String>? = null
        private var error = false
        private var afterError = false
        override fun onReceivedError(
            view: WebView, request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: WebView, request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            val url = request.url.toString()

            // noScriptUrlBase で エラーが発生した場合
            if (url.contains(mNoScriptUrlBase) && url == mWebView?.url) {
                error = true
                if (list == null) {
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val domains = sharedPref.getString("domains", "http://noscript-host.example|http://mirror-host.example")
                    list = ArrayList(
                        listOf(
                            *(domains ?: "").replace("http://", url.substringBefore("//") + "//").split("\\|".toRegex())
                                .toTypedArray()
                        )
                    )
                }
            } else {
                error = false
            }
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            mProgressBarHorizontal?.setVisibility(View.VISIBLE)

            super.onPageStarted(view, url, favicon)

            // NoScript URL のときだけ JavaScript を有効にする
            mWebView?.settings?.javaScriptEnabled = url.indexOf(mNoScriptUrlBase) >= 0

            // URL を格納
            mUrl = url
            // URL を元に戻す
            mUrl = mUrl.replace((mNoScriptUrlBase + "\\?url=").toRegex(), "")
            // The "?url=" form has to be removed before the bare base. Otherwise "?url=" would
            // stay at the front of the address.
            mUrl = mUrl.replace(mNoScriptUrlBase.toRegex(), "")
            mUrl = mUrl.replace("&no_ad=true".toRegex(), "")
            // advertisingIDQuery is built in onCreate as the exact string that gets appended, so
            // removing it here depends on both places using the same value.
            mUrl = mUrl.replace(advertisingIDQuery.toRegex(), "")
            mUrl = mUrl.replace("&date=[0-9]+".toRegex(), "")
            mUrl = mUrl.replace("&blank=false".toRegex(), "")
            mUrl = safeUrlDecode(mUrl)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        /**
         * Hides both progress bars and, when a proxy error was flagged, retries the same page on
         * the next fallback host. The refresh spinner is stopped 100 ms later on this thread's
         * looper.
         */
        override fun onPageFinished(view: WebView, url: String) {
            mProgressBar?.setVisibility(View.GONE)
            mProgressBarHorizontal?.setVisibility(View.GONE)

            super.onPageFinished(mWebView, url)
            if (afterError) {
                mWebView?.clearHistory()
                afterError = false
            }
            // Finds the fallback host that the failing URL contains, drops it, and reloads with
            // the next one, also rewriting mNoScriptUrlBase. Example: list [A, B] and a failure on
            // A loads the page via B; a later failure on B empties the list, and no retry follows.
            // A URL matching no listed host changes nothing.
            if (error) {
                error = false
                val webUrl: String? = mWebView?.getUrl()
                // エラーになったドメインを別のドメインに置き換えて読み直す
                for (httpUrl in list!!) {
                    if (webUrl?.contains(httpUrl)!!) {
                        list!!.remove(httpUrl)
                        if (list != null && list!!.size == 0) {
                            break
                        }
                        val newHttpUrl = list!![0]
                        val changeUrl = webUrl.replace(httpUrl, newHttpUrl)
                        mNoScriptUrlBase = mNoScriptUrlBase.replace(httpUrl, list!![0])
                        mWebView?.stopLoading()
                        mWebView?.loadUrl(changeUrl)
                        afterError = true
                        break
                    }
                }
            }

            val h = Looper.myLooper()?.let { Handler(it) }
            h?.postDelayed({ mSwipeRefreshLayout?.setRefreshing(false) }, 100)
        }

        /**
         * handleUri returns true on every path, so the WebView never follows a link by itself.
         * Each navigation starts from an explicit loadUrl, a new activity or an external app.
         */
        override fun shouldOverrideUrlLoading(
            webView: WebView,
            webResourceRequest: WebResourceRequest
        ): Boolean {
            val url = webResourceRequest.url.toString()
            return this.handleUri(url)
        }

        /**
         * リンクを処理する
         *
         * @param pUrl 読み込むURL
         * @return 処理済みの場合 true が返る
         */
        private fun handleUri(
            pUrl: String
        ): Boolean {

            // 現在のurl
            val uri = mUrl.toUri()
            val currentUrlDomain = uri.host
            val loadUrlDomain = pUrl.toUri().host

            Log.d("handleUri", pUrl)
            // These three hosts open a fixed link in place of the one tapped, whatever query the
            // page supplied. A missing handler for ChromeTabs shows a toast instead.
            if (pUrl.contains("https://coincheck.com/?c=")) {
                try {
                    val CLink : String = "https://coincheck.com/?c=REFERRAL_CODE\n"
                    ChromeTabs.launchChromeTabs(this@WebViewActivity, CLink)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@WebViewActivity, "エラー：アプリが見つかりませんでした",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return true
            }
            if (pUrl.contains("https://zaif.jp?ac=")) {
                try {
                    val ZLink : String = "https://zaif.jp?ac=REFERRAL_CODE"
                    ChromeTabs.launchChromeTabs(this@WebViewActivity, ZLink)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@WebViewActivity, "エラー：アプリが見つかりませんでした",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return true
            }
            if (pUrl.contains("https://bitflyer.jp?") || pUrl.contains("https://bitflyer.jp/?")) {
                try {
                    val BLink : String = "https://bitflyer.jp?bf=REFERRAL_CODE"
                    ChromeTabs.launchChromeTabs(this@WebViewActivity, BLink)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@WebViewActivity, "エラー：アプリが見つかりませんでした",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return true
            }

            // 画像ファイルなら新しい WebViewActivity か Chrome Custom Tabs で開く
            if (pUrl.contains(".png") || pUrl.contains(".jpg") || pUrl.contains(".jpeg") || pUrl.contains(
                    ".gif"
                )
            ) {
                if (mUrl.contains(".png") || mUrl.contains(".jpg") || mUrl.contains(".jpeg") || mUrl.contains(
                        ".gif"
                    )
                ) {
                    if (swipeBack == null) {
                        adLinearLayout?.setVisibility(View.GONE)
                    } else {
                        // ChromeTabs で開く
                        try {
                            ChromeTabs.launchChromeTabs(this@WebViewActivity, pUrl)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                this@WebViewActivity, "エラー：アプリが見つかりませんでした",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    val intent = Intent(
                        application,
                        WebViewActivity::class.java
                    )
                    intent.putExtra("articleUrl", pUrl)
                    intent.putExtra("siteUrl", mSiteUrl)
                    intent.putExtra("title", mTitle)
                    intent.putExtra("siteTitle", mSiteTitle)
                    startForResult.launch(intent)
                }
                return true
            }

            // 設定で指定された URL は Chrome Custom Tabs で開く
            if (linkOpenByChromeTab(pUrl)) {
                try {
                    ChromeTabs.launchChromeTabs(this@WebViewActivity, pUrl)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@WebViewActivity, "エラー：アプリが見つかりませんでした",
                        Toast.LENGTH_LONG
                    ).show()
                }

                return true
            }
            // Links longer than 500 characters skip the proxy logic entirely and go to ChromeTabs.
            if (pUrl.length <= 500) {
                // Links on the starting article go through the proxy with the advertising ID
                // appended. That ID is appended only here and in onCreate; the other proxy
                // branches below omit it.
                if (pUrl.contains(mUrlFirst)) {
                    try {
                        mNoScriptUrl = (mNoScriptUrlBase + "?url=" +
                                URLEncoder.encode(pUrl, "UTF-8"))
                        if (advertisingID != "") {
                            mNoScriptUrl = mNoScriptUrl + advertisingIDQuery
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                    if (mNoScriptUrl != null && mWebView != null) {
                        mWebView!!.loadUrl(mNoScriptUrl!!)
                    }
                } else if (pUrl.startsWith("http")) {
                    if (linkOpenByNoScriptUrl(pUrl)) {
                        try {
                            mNoScriptUrl = (mNoScriptUrlBase + "?url="
                                    + URLEncoder.encode(pUrl, "UTF-8"))
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        }
                        if (mNoScriptUrl != null && mWebView != null) {
                            mWebView!!.loadUrl(mNoScriptUrl!!)
                        }
                    } else if (pUrl.contains(mNoScriptUrlBase)) {
                        mWebView?.loadUrl(pUrl)
                    } else {
                        // Same-host links stay in this activity via the proxy, and links to other
                        // hosts open a new instance. If both hosts are null they compare equal and
                        // the link is proxied.
                        if (currentUrlDomain == loadUrlDomain) {
                            // 同じドメインなら NoScript URL で開く
                            try {
                                mNoScriptUrl = (mNoScriptUrlBase + "?url="
                                        + URLEncoder.encode(pUrl, "UTF-8"))
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            if (mNoScriptUrl != null && mWebView != null) {
                                mWebView!!.loadUrl(mNoScriptUrl!!)
                            }
                            return true
                        } else {
                            // 別ドメインなら新しい WebViewActivity で開く
                            val intent = Intent(
                                application,
                                WebViewActivity::class.java
                            )
                            intent.putExtra("articleUrl", pUrl)
                            intent.putExtra("siteUrl", mSiteUrl)
                            intent.putExtra("title", mTitle)
                            intent.putExtra("siteTitle", mSiteTitle)
                            startForResult.launch(intent)
                            return true
                        }
                    }
                    return true
                } else {
                    val lIntent = Intent(Intent.ACTION_VIEW, pUrl.toUri())
                    try {
                        startActivity(lIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            this@WebViewActivity, "エラー：アプリが見つかりませんでした",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return true
                }
            } else {
                try {
                    ChromeTabs.launchChromeTabs(this@WebViewActivity, pUrl)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@WebViewActivity, "エラー：アプリが見つかりませんでした",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            return true
        }
    }

    /**
     * Asks only on API 33 and above, and only when the permission is neither granted nor due a
     * rationale. checkPermission calls it before every save.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // Already granted.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // No rationale UI is shown.
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Registered during construction because activity result launchers have to exist before the
     * activity is started. The grant result is not acted on here.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->

    }

    /**
     * From Android 10 on, the save goes straight to the document picker, which writes through the
     * chosen URI without storage permission. Older versions need WRITE_EXTERNAL_STORAGE; they
     * request it with code 1000, and onRequestPermissionsResult resumes saveImg.
     */
    fun checkPermission() {
        askNotificationPermission()

        // Android 10 以上なら許可されているかにかかわらず呼ぶ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImg()
        } else {
            val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE

            //すでに許可されているか確認
            val result = ActivityCompat.checkSelfPermission(this, permission)

            // 許可されているか
            if (result == PackageManager.PERMISSION_GRANTED) {
                // 許可されているときはそのまま処理続行
                // 端末内の保存についての権限
                saveImg()
            } else {
                // 許可されていないときは許可を求めるなどの処理（ここではリクエストするだけ）
                requestLocationPermission()
            }
        }
    }

    /**
     * Both branches issue the same request with code 1000. The toast shows only when no rationale
     * is due, which includes the very first request.
     */
    private fun requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            //許可を求めるために拒否したとしてもダイアログを出す
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1000
            )
        } else {
            Toast.makeText(this, "許可されないと画像が保存できません", Toast.LENGTH_SHORT).show()
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1000
            )
        }
    }

    /**
     * The result is passed to SaveImgFileCoroutine first, then handled here. Only code 1000
     * continues to saveImg when the first result is granted; an empty result array counts as a
     * refusal.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mSaveImgFileCoroutine?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1000) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //ユーザーが許可したとき

                saveImg()
            } else {

                //ユーザーが拒否していると呼ばれる

                Toast.makeText(this, "保存できません", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Proceeds only with mounted external storage, then opens a create-document picker for a PNG.
     * The suggested name is the current time as yyyy-MM-dd_kk-mm-ss, where kk is the hour from 1
     * to 24, plus .png.
     */
    private fun saveImg() {
        val extState = Environment.getExternalStorageState()
        if (extState == Environment.MEDIA_MOUNTED) {

            // 保存先をユーザーに選ばせる
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.setType("image/png")
            val fileName =
                DateFormat.format("yyyy-MM-dd_kk-mm-ss", Calendar.getInstance())
            intent.putExtra(Intent.EXTRA_TITLE,  "$fileName.png")

            startForResult.launch(intent)
        } else {
            val dlg = AlertDialog.Builder(this)
            dlg.setIcon(android.R.drawable.ic_dialog_alert)
            dlg.setTitle("SDカードがマウントされていないため、保存できませんでした。")
            dlg.setPositiveButton("OK") { _, _ -> }.show()
        }
    }

    /**
     * Shared by the save picker and by launches of child instances of this activity. This
     * activity's own setResult calls pass no data Intent, so a returning child never reaches the
     * save branch. Keeping the coroutine in mSaveImgFileCoroutine lets onDestroy cancel it and
     * lets permission results reach it.
     */
    val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result?.resultCode == RESULT_OK) {
            val intent: Intent? = result?.data
            if (intent != null) {
                val uri = intent.data

                mSaveImgFileCoroutine = SaveImgFileCoroutine(this, saveImgUrl, uri)
                mSaveImgFileCoroutine?.execute()
            }
        }
    }

    /**
     * Order matters here: preferences are written back, the theme is set before any content view,
     * views are wired, ad state is loaded, and the proxy base and advertising query are fixed
     * before the first loadUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // このアクティビティのコンテキストの取得
        val context: Context = this

        // デフォルトの SharedPreferences を取得
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // Writes each read value back, so the webview_toolBar and theme_setting keys always exist
        // for later reads in this and other screens.
        val editor = pref.edit()
        val titleBar = pref.getBoolean("webview_toolBar", true)
        editor.putBoolean("webview_toolBar", titleBar).apply()

        // 初期設定時のテーマの設定
        val defaultTheme = resources.getString(R.string.defaultTheme)
        val theme = pref.getString("theme_setting", defaultTheme)
        editor.putString("theme_setting", theme).commit()
        // Theme names not listed here fall back to the Light style, the same as the explicit Light
        // entry.
        when (theme) {
            "MyCustomTheme.Orange" -> setTheme(R.style.MyCustomTheme_Orange)
            "MyCustomTheme.Green" -> setTheme(R.style.MyCustomTheme_Green)
            "MyCustomTheme.Pink" -> setTheme(R.style.MyCustomTheme_Pink)
            "MyCustomTheme.Yellow" -> setTheme(R.style.MyCustomTheme_Yellow)
            "MyCustomTheme.Purple" -> setTheme(R.style.MyCustomTheme_Purple)
            "MyCustomTheme.Indigo" -> setTheme(R.style.MyCustomTheme_Indigo)
            "MyCustomTheme.Dark" -> setTheme(R.style.MyCustomTheme_Dark)
            "MyCustomTheme.Light" -> setTheme(R.style.MyCustomTheme_Light)
            "MyCustomTheme.Red" -> setTheme(R.style.MyCustomTheme_Red)
            else -> setTheme(R.style.MyCustomTheme_Light)
        }

        // スワイプ戻る処理
        val useGesture = pref.getBoolean("webview_swipe_back", false)
        // With swipe-back the library installs the layout, which is why setContentView is called
        // on swipeBack and not on the activity.
        if (useGesture) {
            swipeBackTransformer = MySlideSwipeBackTransformer()
            swipeBack = SwipeBack.attach(this, Position.LEFT)
            swipeBack?.setDrawOverlay(true)
            swipeBack?.setDividerEnabled(true)
            swipeBack?.setSwipeBackTransformer(swipeBackTransformer!!)
            swipeBack?.setContentView(R.layout.webview)
            swipeBack?.setSwipeBackView(com.hannesdorfmann.swipeback.R.layout.swipeback_default)
            // The listener answers true for touches within 200 px of the left edge and, farther
            // right, only for moves whose dx is below 1.
            swipeBack?.setOnInterceptMoveEventListener { view, dx, x, y ->
                if (x < 200) {
                    true
                } else {
                    dx < 1
                }
            }
        } else {
            setContentView(R.layout.webview)
        }

        // 前画面でセットされたインテントの取得
        val bundle = intent.extras
        mUrl = bundle?.getString("articleUrl") ?: ""
        mUrlFirst = mUrl // 変更されないmUrl
        mSiteUrl = bundle?.getString("siteUrl")
        mTitle = bundle?.getString("title") ?: ""
        mSiteTitle = bundle?.getString("siteTitle")
        mArticleDate = bundle?.getString("articleDate")

        // ツールバーの設定
        mToolbar = findViewById<Toolbar>(R.id.tool_bar)
        mToolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        mToolbar?.setSubtitle(mTitle)
        mToolbar?.inflateMenu(R.menu.webview_menu)
        // Toolbar menu taps reuse the drawer handler, which also closes the drawer. The listener
        // returns false.
        mToolbar?.setOnMenuItemClickListener { item ->
            onNavigationItemSelected(item)
            false
        }

        // ツールバーを SharedPerfs に従って表示・非表示にする
        if (!pref.getBoolean("webview_toolBar", toolBarDef)) {
            mToolbar?.setVisibility(View.GONE)
        } else {
            mToolbar?.setVisibility(View.VISIBLE)
        }

        // ドロワーの設定
        mDrawerLayout = findViewById<DrawerLayout>(R.id.main_drawer_layout)
        // Links the toolbar navigation icon to the drawer, and syncState makes the icon match the
        // drawer's current open or closed state.
        val drawerToggle = ActionBarDrawerToggle(
            this, mDrawerLayout,
            mToolbar, R.string.drawer_open, R.string.drawer_close
        )
        mDrawerLayout?.addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        // デフォルトのメニュー誘発感度
        val swipeMinDistanceDef = 100
        // メニューを開くスワイプ距離の取得
        val swipeMinDistanceString = pref.getString("menu_display_sensitivity", swipeMinDistanceDef.toString())
        // A stored value that is not an integer makes toInt throw here.
        swipeMinDistance = (swipeMinDistanceString ?: swipeMinDistanceDef.toString()).toInt()
        // GestrureListener の設定
        gestureDetector = GestureDetector(context,
            object : GestureDetector.OnGestureListener {
                override fun onDown(e: MotionEvent): Boolean {
                    return false
                }

                override fun onShowPress(e: MotionEvent) {}
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return false
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    return false
                }

                override fun onLongPress(e: MotionEvent) {}
                // Opens the drawer on a rightward fling that moves more than swipeMinDistance,
                // drifts under 100 px vertically, and exceeds 200 px/s. It must also start past x
                // 80 and away from the left-edge flag, with the page not scrolled sideways.
                // Example: (100,500) to (260,540) at 800 px/s with distance 150 opens it. It
                // always returns false, so the event is never consumed.
                override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    if (e1 == null) {
                        return false
                    }
                    // 右方向へのフリックでドロワーを開く
                    if ((e2.getX() - e1.getX() > swipeMinDistance) && (100.0f > Math.abs(e1.getY() - e2.getY())) && (Math.abs(velocityX) > 200)
                    && e1.getEdgeFlags() != MotionEvent.EDGE_LEFT && e1.getX() > 80.0f && mWebView?.getScrollX() == 0) {
                        mDrawerLayout?.openDrawer(GravityCompat.START)
                    }
                    return false
                }
            })

        // NavigationView の設定
        mNavigationView = findViewById<NavigationView>(R.id.webview_navigation_view)
        mNavigationView?.setNavigationItemSelectedListener(this)

        // プルダウンによるリロードの実装
        mSwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        val typedValue = TypedValue()
        // The refresh spinner uses the theme's colorPrimary, which is resolved after setTheme and
        // so matches the chosen theme.
        getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
        val colorPrimary = typedValue.data
        mSwipeRefreshLayout?.setColorSchemeColors(colorPrimary)
        mSwipeRefreshLayout?.setOnRefreshListener(this)
        mSwipeRefreshLayout?.setProgressViewOffset(false, 0, 200)
        mSwipeRefreshLayout?.setEnabled(pref.getBoolean("pull_to_refresh_webview", true))

        adLinearLayout = findViewById<LinearLayout>(R.id.adViewBelow)
        // 広告サイズの調整
        val webview_adHeight_def = resources.getDimensionPixelSize(R.dimen.width50)
        // adHeightWebview is stored in pixels and used only as a minimum height, so a taller
        // banner still grows the area.
        val webview_adHeight = pref.getInt("adHeightWebview", webview_adHeight_def)
        adLinearLayout?.setMinimumHeight(webview_adHeight)
        if (titleBar) {
            isNeedTopBlank = true
        }
        // Image pages without swipe-back start with the ad area hidden.
        if ((mUrl.contains(".png") || mUrl.contains(".jpg") || mUrl.contains(".jpeg") ||
                    mUrl.contains(".gif")) && swipeBack == null
        ) {
            adLinearLayout?.setVisibility(View.GONE)
        }

        // 広告関連の初期化
        numOfStart = pref.getInt("numOfStart", 1)
        timeToAdWebview = pref.getInt("timeToAdWebview", 0)
        val timeToPageAd = pref.getInt("timeToPageAd", 10)
        webviewAmazonBannerRatio = pref.getInt("webviewAmazonBannerRatio", 100000)
        webviewImobileBannerRatio = pref.getInt("webviewImobileBannerRatio", 50)
        webviewLineFiveAdBannerRatio = pref.getInt("webviewLineFiveAdBannerRatio", 0)
        webviewPangleBannerRatio = pref.getInt("webviewPangleBannerRatio", 100)
        webviewAmazonAdLoadsNum = pref.getInt("webviewAmazonAdLoadsNum", 5)
        // Draws the first banner immediately. This also sets mTitleIncludeYoutube, which the first
        // proxy URL below reads.
        showBannerAdAll()

        webviewAdRefreshInterval = pref.getInt("webviewAdRefreshInterval", 20000).toLong()
        adHandler = Handler(Looper.getMainLooper())
        // Each run redraws and schedules the next one. onResume starts the chain, and onPause and
        // onDestroy remove it, so at most one chain is pending while resumed.
        adRunnable = Runnable {
            showBannerAdAll()
            // Schedule the next update
            adHandler.postDelayed(adRunnable, webviewAdRefreshInterval)
        }

        // CPM map を取り込む
        mAmazonApsCpmMap = readCsvWithOpenCSV(context, "amazon_aps_cpm_webview.csv")
        val webviewAmazonCpmMinStr = pref.getString("webviewAmazonCpmMin", "0.1")
        webviewAmazonCpmMin = webviewAmazonCpmMinStr?.toDouble() ?: 0.1

        mWebView = findViewById<NestedWebView>(R.id.webView1)
        mWebView?.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        mProgressBar = findViewById<ProgressBar>(R.id.progress)
        mProgressBarHorizontal = findViewById<ProgressBar>(R.id.progressbar_horizontal)
        mProgressBarHorizontal?.max = 100
        mWebView?.settings?.useWideViewPort = true
        mWebView?.settings?.loadWithOverviewMode = true
        mWebView?.settings?.domStorageEnabled = true
        mWebView?.webViewClient = MyWebViewClient()
        mWebView?.setOnLongClickListener(WebViewLongClickListener(this@WebViewActivity, pref, this))

        // ズームコントロール に対応させる
        val webSettings = mWebView?.getSettings()
        webSettings?.setBuiltInZoomControls(true)
        webSettings?.setSupportZoom(true)
        webSettings?.setDisplayZoomControls(false)
        // 内部フィールドを書き換えて組み込みズームコントロールを無効にする
        val f: Field?
        try {
            // Any failure, such as the field not existing on this WebView's settings class, is
            // printed and ignored.
            f = webSettings?.javaClass?.getDeclaredField("mBuiltInZoomControls")
            f?.setAccessible(true)
            f?.set(webSettings, false)
        } catch (e: Exception) {
            e.printStackTrace();
        }

        // focus
        mWebView?.requestFocus()

        // WebView の設定
        mWebView?.setWebChromeClient(this@WebViewActivity.OnCreateChromeClient(this, this))
        advertisingID = PreferenceManager.getDefaultSharedPreferences(context).getString("advertisingID", "")
        // Must stay identical to the text removed in onPageStarted, or the ad_id part would remain
        // in mUrl.
        advertisingIDQuery = "&ad_id=$advertisingID"
        // The scheme of the starting URL picks the https or http list, and one entry of that list
        // is drawn at random.
        mNoScriptUrlBase = if(mUrl.indexOf("https") == 0) noScriptUrlBaseHttps() else noScriptUrlBaseHttp()

        // Decides the first load. Images load directly. URLs without '#' that contain /archives/,
        // /articles/ or /article/ after the first character, or that match the proxy patterns, go
        // through the proxy. Everything else loads directly.
        if (mUrl.contains(".png") || mUrl.contains(".jpg") || mUrl.contains(".jpeg") || mUrl.contains(
                ".gif"
            )
        ) {
            mWebView?.loadUrl(mUrl)
        } else if (mUrl.indexOf("#") < 0 && mUrl.indexOf("/archives/") > 0 ||
            mUrl.indexOf("#") < 0 && mUrl.indexOf("/articles/") > 0 ||
            mUrl.indexOf("#") < 0 && mUrl.indexOf("/article/") > 0 ||
            mUrl.indexOf("#") < 0 && linkOpenByNoScriptUrl(mUrl)
        ) {
            // NoScript URL 経由で開く
            try {
                mNoScriptUrl = mNoScriptUrlBase + "?url=" + URLEncoder.encode(mUrl, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            if (advertisingID != "") {
                mNoScriptUrl = mNoScriptUrl + advertisingIDQuery
            }

            // Example: numOfStart 3 with the default timeToPageAd of 10 adds &no_ad=true. Once
            // launches pass 10, only a video title still adds it.
            if (numOfStart <= timeToPageAd || mTitleIncludeYoutube) {
                // 広告を出さないためのフラグ
                mNoScriptUrl += "&no_ad=true"
            }

            if (!isNeedTopBlank) {
                mNoScriptUrl += "&blank=false"
            }

            // Appends the current Unix time in seconds, so each first load uses a different URL.
            // onPageStarted strips it again.
            val dt = Date()
            var unixTime = dt.time / 1000
            mNoScriptUrl += "&date=" + unixTime.toString()
            mWebView?.loadUrl(mNoScriptUrl!!)

        } else {
            mWebView?.loadUrl(mUrl)
        }

        //背景をランダムで設定
        val layout = findViewById<RelativeLayout>(R.id.webviewMainLayout);

        // nextInt(3) gives 0..2, so patternNumber is 3, 4 or 5.
        val patternNumber = Random().nextInt(3) + 3

        when (patternNumber) {
            1 -> layout.setBackground(getDrawable(R.drawable.pattern));
            2 -> layout.setBackground(getDrawable(R.drawable.pattern_2));
            3 -> layout.setBackground(getDrawable(R.drawable.pattern_3));
            4 -> layout.setBackground(getDrawable(R.drawable.pattern_4));
            5 -> layout.setBackground(getDrawable(R.drawable.pattern_5));
            else -> layout.setBackground(getDrawable(R.drawable.pattern));
        }
        // Back first closes an open drawer, then steps back in page history, and finishes with
        // RESULT_OK only when no history is left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (mDrawerLayout != null && mDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout?.closeDrawer(GravityCompat.START)
                    return
                }
                if (mWebView == null || !mWebView!!.canGoBack()) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    mWebView?.goBack()
                    if (swipeBack != null) {
                        // アニメーションなしで閉じる
                        swipeBack?.close(false)
                    }
                }
            }
        })
    }

    /**
     * WebView.onResume is reached by reflection, and any of the listed exceptions is printed and
     * ignored. The banner chain restarts one interval later, not immediately.
     */
    override fun onResume() {
        try {
            WebView::class.java.getMethod("onResume").invoke(mWebView)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }

        super.onResume()

        if (webviewAdRefreshInterval > 0) {
            adHandler.postDelayed(adRunnable, webviewAdRefreshInterval)
        }
    }

    /**
     * Pauses the WebView and stops the banner chain, so no ad requests run while the activity is
     * not in the foreground.
     */
    override fun onPause() {
        try {
            WebView::class.java.getMethod("onPause").invoke(mWebView)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }
        super.onPause()

        adHandler.removeCallbacks(adRunnable)
    }

    /**
     * Cancels any running save, then stops and destroys the WebView after detaching its chrome
     * client. After that mWebView is null, so the null-checked calls elsewhere do nothing. The
     * banner chain and the current Pangle banner are released last.
     */
    override fun onDestroy() {
        Log.d("maxAd", "WebViewActivity onDestroy");
        if (mSaveImgFileCoroutine != null) {
            mSaveImgFileCoroutine?.cancel()
        }
        mWebView?.stopLoading()

        if (mWebView != null) {
            mWebView!!.webChromeClient = null
            mWebView!!.destroy()
            mWebView = null
        }
        super.onDestroy()

        adHandler.removeCallbacks(adRunnable)

        bannerAd?.destroy()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The slide transition is applied to every finish, whether or not swipe-back is enabled.
     */
    override fun finish() {
        Log.d("maxAd", "WebViewActivity finish");
        super.finish()
        overridePendingTransition(
            com.hannesdorfmann.swipeback.R.anim.swipeback_slide_left_in,
            com.hannesdorfmann.swipeback.R.anim.swipeback_stack_right_out
        )
    }

    /**
     * Draws one number in [0, sum of the Amazon, FiveAd and Pangle weights). Defaults 100000, 0
     * and 100 give Amazon when the draw is below 100000, about 99.9% of the time. Video titles and
     * landscape skip banners entirely, and nothing shows until numOfStart passes timeToAdWebview.
     */
    private fun showBannerAdAll() {
        val ratio = Random().nextInt(
            webviewAmazonBannerRatio
                    + webviewLineFiveAdBannerRatio
                    + webviewPangleBannerRatio
        )

        val config = resources.configuration

        if (mTitle.indexOf("youtube", ignoreCase = true) > -1 || mTitle.indexOf("動画", ignoreCase = true) > -1) {
            mTitleIncludeYoutube = true
            return
        }
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) return
        if (webviewAmazonBannerRatio > ratio && numOfStart > timeToAdWebview) {
            // Amazonバナーを呼び出す
            showAmazonBannerAd()
        } else if (numOfStart > timeToAdWebview) {
            showBannerAdWithoutAmazon()
        }
    }

    // Amazon bidding
     var mAmazonApsCpmMap: Map<String, Double>? = null
     var webviewAmazonCpmMin = 0.1
    var webviewAmazonAdLoadsNum:Int = 5
    val adResponses = mutableListOf<DTBAdResponse>()
    val adCpmMap = mutableMapOf<DTBAdResponse, Double>()
    var adLoadCount = 0
    /**
     * Clears and shows the ad area, registers the app key, then in portrait fires
     * webviewAmazonAdLoadsNum requests for a 320x50 slot. A price point missing from the CPM map
     * counts as 0.0. Outside portrait no request is made and the area stays empty.
     */
    private fun showAmazonBannerAd() {
        adLinearLayout?.removeAllViews()
        adLinearLayout?.visibility = View.VISIBLE

        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val config = resources.configuration

        AdRegistration.getInstance(
            pref.getString("ApsAppKey", getString(R.string.ApsAppKey)).toString(),
            applicationContext
        )

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

            adLoadCount = 0
            adResponses.clear()
            adCpmMap.clear()

            // スロット ID
            val aps_slot = pref.getString("webviewApsSlotUUID", getString(R.string.webviewApsSlotUUID))

            // The range is inclusive, so N requests are made. With N at zero or below no callback
            // ever fires, and processAdResults never runs.
            for (i in 1..webviewAmazonAdLoadsNum) {
                val info = DTBAdNetworkInfo(DTBAdNetwork.CUSTOM_MEDIATION)
                val adRequest = DTBAdRequest(this, info)
                adRequest.setSizes(DTBAdSize(320, 50, aps_slot))
                adRequest.loadAd(object : DTBAdCallback {
                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        Log.d("Amazon_Ad", "Ad $i loaded")
                        adResponses.add(dtbAdResponse)
                        adCpmMap[dtbAdResponse] =
                            mAmazonApsCpmMap?.get(SDKUtilities.getPricePoint(dtbAdResponse)) ?: 0.0
                        adLoadCount++
                        // すべての読み込みが終わったら表示する広告を選ぶ
                        if (adLoadCount == webviewAmazonAdLoadsNum) {
                            processAdResults()
                        }
                    }

                    override fun onFailure(adError: AdError) {
                        Log.d("Amazon_Ad", "Ad $i failed: ${adError.message}")
                        adLoadCount++
                        if (adLoadCount == webviewAmazonAdLoadsNum) {
                            processAdResults()
                        }
                    }
                })
            }
        }
    }

    // 複数のAdの中から最もCPMが高い広告を選定し、表示する
    fun processAdResults() {
        Log.d("Amazon_Ad", "Processing ad results. Total responses: ${adResponses.size}")

        if (adResponses.isEmpty()) {
            Log.d("Amazon_Ad", "No successful ad responses, falling back")
            showBannerAdWithoutAmazon()
            return
        }

        var highestCpm = 0.0
        var bestAdResponse: DTBAdResponse? = null

        for (adResponse in adResponses) {
            val cpm = adCpmMap[adResponse] ?: 0.0  // Provide default value if null
            Log.d("Amazon_Ad", "Ad CPM: $cpm")
            if (cpm > highestCpm) {
                highestCpm = cpm
                bestAdResponse = adResponse
            }
        }

        Log.d("Amazon_Ad", "Highest CPM: $highestCpm, Min CPM: $webviewAmazonCpmMin")

        // CPMが基準値以上で、ad responseが存在する場合のみ表示
        if (highestCpm >= webviewAmazonCpmMin && bestAdResponse != null) {
            Log.d("Amazon_Ad", "CPM acceptable, displaying best ad")
            displayAd(bestAdResponse)
        } else {
            Log.d("Amazon_Ad", "CPM too low, falling back")
            showBannerAdWithoutAmazon()
        }
    }

    /**
     * These DTBAdBannerListener callbacks come from the DTBAdView created in displayAd; they only
     * log or do nothing.
     */
    override fun onAdLoaded(view: View?) {
        Log.d("Amazon_Ad", "onAdLoaded")
    }

    override fun onAdOpen(view: View?) {
        // Amazonのバナー Ad open
    }

    override fun onAdFailed(view: View?) {
        // Amazonのバナー Ad failure
        Log.d("Amazon_Ad", "onAdFailed")
    }

    override fun onImpressionFired(view: View?) {
        // Amazonのバナー Ad impression fire
        Log.d("Amazon_Ad","Amazon onImpressionFired")
    }

    override fun onAdError(view: View?) {
        Log.d("Amazon_Ad", "onAdError - View: $view")
    }

    override fun onAdClicked(view: View?) {
    }

    override fun onAdLeftApplication(view: View?) {
    }

    override fun onAdClosed(view: View?) {
    }

    /**
     * The winning bid is turned into bid info that the DTBAdView fetches. The view is sized as
     * 320x50 converted to device pixels and replaces whatever the area held.
     */
    private fun displayAd(dtbAdResponse: DTBAdResponse) {

        val bidInfo = SDKUtilities.getBidInfo(dtbAdResponse)
        val adContainer = DTBAdView(this, this)
        adContainer.fetchAd(bidInfo)

        val width = DTBAdUtil.sizeToDevicePixels(320)
        val height = DTBAdUtil.sizeToDevicePixels(50)

        adLinearLayout?.visibility = View.VISIBLE
        adLinearLayout?.removeAllViews()
        adLinearLayout?.addView(adContainer, width.toInt(), height.toInt())
    }

    /**
     * Chooses between FiveAd and Pangle by their weights. Example: FiveAd 30 and Pangle 70 draw
     * from 0 to 99, and values under 30 pick FiveAd. With both weights at zero, showPangle is
     * called and returns at once, leaving the area empty.
     */
    private fun showBannerAdWithoutAmazon() {
        // Amazon以外のバナー

        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        adLinearLayout?.visibility = View.VISIBLE

        val pangleRatio = webviewPangleBannerRatio + webviewLineFiveAdBannerRatio
        if (pangleRatio != 0) {
            val pangleNum = Random().nextInt(pangleRatio)
            if (pangleNum < webviewLineFiveAdBannerRatio) {
                showLineFiveAd()
            } else {
                showPangle()
            }
        } else {
            showPangle()
        }
    }

    /**
     * The area is cleared before the weight check, so a zero weight leaves it empty. The SDK is
     * initialized here on demand. A missing app ID or slot ID hands over to Pangle as a fallback,
     * and the network state is only logged. The new layout is added to the area only in
     * onFiveAdLoad.
     */
    private fun showLineFiveAd() {
        adLinearLayout?.removeAllViews()
        adLinearLayout?.visibility = View.VISIBLE

        // 表示するかどうかは広告の優先順位次第
        if (webviewLineFiveAdBannerRatio <= 0) return

        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // FiveAdの初期化状態を確認
        val fiveAdWebviewSlotID = pref.getString("fiveAdWebviewSlotID", "").toString()
        Log.d("FiveAd", "FiveAd SlotID: $fiveAdWebviewSlotID")
        Log.d("FiveAd", "FiveAd initialized: ${FiveAd.isInitialized()}")

        if (!FiveAd.isInitialized()) {
            Log.w("FiveAd", "FiveAd is not initialized - attempting to initialize")
            val fiveAdAppID = pref.getString("fiveAdAppID", "").toString()
            if (fiveAdAppID.length <= 0) {
                Log.e("FiveAd", "FiveAd AppID is empty - falling back to Pangle")
                showPangle(true)
                return
            }
            val fiveAdConfig = FiveAdConfig(fiveAdAppID)
            FiveAd.initialize(this, fiveAdConfig)
            Log.d("FiveAd", "FiveAd initialization attempted")
        }

        // ネットワークの状態を確認
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        val isConnected = activeNetwork?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        Log.d("FiveAd", "Network connected: $isConnected")

        if (fiveAdWebviewSlotID.isEmpty()) {
            // FiveAdSlotIDが空の場合は次の広告網にまわす
            Log.e("FiveAd", "FiveAd SlotID is empty - cannot load ad")
            showPangle(true)
            return
        }

        fiveAdCustomLayout = FiveAdCustomLayout(
            this,
            fiveAdWebviewSlotID,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        fiveAdCustomLayout.setLoadListener(this)
        fiveAdCustomLayout.loadAdAsync()
    }

    /**
     * Adds the most recently created fiveAdCustomLayout, centered at the bottom of the area,
     * replacing anything already there.
     */
    override fun onFiveAdLoad(ad: FiveAdInterface) {
        adLinearLayout?.removeAllViews()
        adLinearLayout?.visibility = View.VISIBLE
        adLinearLayout?.addView(
            fiveAdCustomLayout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        adLinearLayout?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }

    /**
     * The extra network check on NETWORK_ERROR is only logged; every error code ends in the same
     * Pangle fallback.
     */
    override fun onFiveAdLoadError(ad: FiveAdInterface, errorCode: FiveAdErrorCode) {
        Log.e("FiveAd", "Ad load failed with error code: $errorCode")
        Log.e("FiveAd", "Error details: ${errorCode.name}")

        // ネットワークエラーの場合は再度状態を確認
        if (errorCode == FiveAdErrorCode.NETWORK_ERROR) {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            val isConnected = activeNetwork?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            Log.e("FiveAd", "Network status during error: connected=$isConnected")
        }

        // Any FiveAd failure falls through to Pangle, and a Pangle error falls through to FiveAd
        // only when Pangle was not itself the fallback, so the chain ends.
        showPangle(true)
    }

    /**
     * fallback is true only when FiveAd called this, which stops the FiveAd and Pangle retries
     * from looping. A zero Pangle weight returns even as a fallback, leaving the area empty. The
     * area is cleared at call time, so the loaded banner appears alone; the previous banner is
     * then destroyed and the new one kept for onDestroy.
     */
    private fun showPangle(fallback: Boolean = false) {
        adLinearLayout?.removeAllViews()
        adLinearLayout?.visibility = View.VISIBLE

        // 表示するかどうかは広告の優先順位次第
        if (webviewPangleBannerRatio <= 0) return

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val pangleWebviewPlacementId = pref.getString("pangleWebviewPlacementId", getString(R.string.pangleWebviewPlacementId)).toString()
        val bannerSize = PAGBannerSize.BANNER_W_320_H_50

        PAGBannerAd.loadAd(pangleWebviewPlacementId, PAGBannerRequest(bannerSize),
            object : PAGBannerAdLoadListener {
                override fun onAdLoaded(ad: PAGBannerAd) {
                    Log.d("Pangle_Ad", "onAdLoaded")
                    val bannerView = ad.bannerView
                    adLinearLayout?.addView(bannerView)
                    bannerAd?.destroy()
                    bannerAd = ad
                }

                override fun onError(code: Int, message: String) {
                    Log.d("Pangle_Ad", "onError: $code, $message")
                    // Pangle failures fall back to FiveAd, unless Pangle was FiveAd's fallback.
                    if (!fallback) showLineFiveAd()
                }
            })
    }

    /**
     * Registers an inline spot with IDs read from preferences, falling back to string resources,
     * and shows it in a FrameLayout added to the ad area.
     */
    private fun showImobile() {
        adLinearLayout?.removeAllViews()

        val context = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val mediaId = prefs.getString(
            "webview_IMOBILE_BANNER_PID",
            resources.getString(R.string.webview_IMOBILE_BANNER_PID)
        )
        val publisherId = prefs.getString(
            "webview_IMOBILE_BANNER_MID",
            resources.getString(R.string.webview_IMOBILE_BANNER_MID)
        )
        val spotId = prefs.getString(
            "webview_IMOBILE_BANNER_SID",
            resources.getString(R.string.webview_IMOBILE_BANNER_SID)
        )
        ImobileSdkAd.registerSpotInline(this@WebViewActivity, mediaId, publisherId, spotId)
        ImobileSdkAd.start(spotId)

        val adLayout = FrameLayout(context)

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        adLinearLayout?.addView(adLayout, layoutParams)

        //#
        //# 広告表示要求
        //#
        ImobileSdkAd.showAd(this@WebViewActivity, spotId, adLayout, false)
        // The container stays hidden until onAdReadyCompleted makes it visible, so the area shows
        // nothing until the SDK reports the ad ready.
        adLayout.visibility = View.GONE
        //#
        //# ImobileAdListener
        //#
        ImobileSdkAd.setImobileSdkAdListener(spotId, object : ImobileSdkAdListener() {
            override fun onAdReadyCompleted() {
                adLayout.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Pull-to-refresh also ends here, and the spinner is stopped in onPageFinished.
     */
    fun reload() {
        mWebView?.reload()
    }

    /**
     * Stores the decoded article URL, not the proxy address. An insert result above zero means
     * added, -2 means already present, and anything else means failure. The database is closed
     * after each call.
     */
    private fun bookmark() {
        // ブックマーク追加
        val context = this
        val bookmarkDB = BookmarkDB(context)
        val insertResult =
            bookmarkDB.insert(mTitle, mUrl, mArticleDate, mSiteTitle, "")
        if (insertResult > 0) {
            Toast.makeText(context, "ブックマークに追加しました", Toast.LENGTH_SHORT).show()
        } else if (insertResult == -2L) {
            Toast.makeText(context, "ブックマークに追加済です", Toast.LENGTH_SHORT)
                .show()
        } else {
            Toast.makeText(
                context,
                "ブックマークへの追加に失敗しました", Toast.LENGTH_SHORT
            ).show()
        }
        bookmarkDB.close()
    }

    /**
     * The text is the title, a space, then the decoded URL. A missing share target and any other
     * exception each show a toast.
     */
    private fun share() {
        // 共有
        try {
            val text = "$mTitle $mUrl"
            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("text/plain")
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle)
            startActivity(
                Intent.createChooser(
                    intent,
                    getString(R.string.msg_share_file)
                )
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "共有するためのアプリが見つかりませんでした", Toast.LENGTH_SHORT)
                .show()
            e.printStackTrace()
        } catch (e: Exception) {
            Toast.makeText(this, "失敗しました", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Returns true if the URL contains any '|'-separated entry. Example: a play.google.com/store
     * link matches "play.google.com/".
     */
    fun linkOpenByChromeTab(url: String): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val str = pref.getString(
            "urlsOpenByChromeTab",
            "i-mobile.co.jp|nend.net|zucks.net|play.google.com/|market://|twitter.com/|/t.com/|/line.me/|youtube.googleapis.com|imgur.com|youtube.com/"
        )
        for (linkUrl in str!!.split("\\|".toRegex()).toTypedArray()) {
            if (url.contains(linkUrl)) {
                return true
            }
        }
        return false
    }

    /**
     * Uses the same substring matching as linkOpenByChromeTab. onCreate uses it to decide the
     * first load, and handleUri uses it for http links.
     */
    fun linkOpenByNoScriptUrl(url: String?): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val str = pref.getString(
            "urlsOpenByNoScriptUrl",
            "/archives/|/lite/article|futabalog.com"
        )
        for (linkUrl in str!!.split("\\|".toRegex()).toTypedArray()) {
            if (url!!.contains(linkUrl)) {
                return true
            }
        }
        return false
    }

    /**
     * Picks one '|'-separated entry with equal chance. It runs only from onCreate, so an activity
     * keeps one base unless onPageFinished swaps its host.
     */
    private fun noScriptUrlBaseHttp(): String {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val linkUrlsStr = pref.getString("noScriptUrlBaseHttp", "http://noscript-host.example/2ch/android_2.php")
        val linkUrls = linkUrlsStr!!.split("\\|".toRegex()).toTypedArray()
        val index = Random().nextInt(linkUrls.size) // 乱数を生成
        return linkUrls[index]
    }

    private fun noScriptUrlBaseHttps(): String {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val linkUrlsStr = pref.getString("noScriptUrlBaseHttps", "https://noscript-host.example/2ch/android_2.php")
        val linkUrls = linkUrlsStr!!.split("\\|".toRegex()).toTypedArray()
        val index = Random().nextInt(linkUrls.size) // 乱数を生成
        return linkUrls[index]
    }

    override fun onRefresh() {
        reload()
    }

    /**
     * Every touch is shown to the gesture detector before normal dispatch, so flings are seen even
     * when the WebView consumes them. The detector's answer is ignored, so dispatch itself is
     * unchanged.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        gestureDetector!!.onTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    /**
     * Overrides only the geolocation prompt, which it passes to explicitlyAskForPermission along
     * with the page origin and callback.
     */
    private inner class OnCreateChromeClient(activity: Activity, context: Context) : WebChromeClient() {
        var activity: Activity

        init {
            this.activity = activity
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback
        ) {
            // 許可をとる
            explicitlyAskForPermission(
                this@WebViewActivity,
                callbackParam = callback,
                origin = origin
            )
        }

        // 位置情報の許可を求めるための処理（何も要求しない）
        protected fun explicitlyAskForPermission(
            context: Context?, origin: String?,
            callbackParam: GeolocationPermissions.Callback
        ) {
            
        }
    }

    inner class OnCreateLongClickListener /* コンストラクタ */(
        context: Context,
        pref: SharedPreferences, activity: Activity
    ) :
        View.OnLongClickListener {

        private val pref
                : SharedPreferences
        private val context: Context
        private val activity: Activity?

        init {
            this.context = context
            this.pref = pref
            this.activity = activity
        }

        /**
         * Image hits, including linked images, lead to a save; GIF addresses are skipped, and text
         * links only reach the type check. It returns false on every path, so the WebView's own
         * long-press handling still runs.
         */
        override fun onLongClick(v: View): Boolean {
            val webView = v as WebView
            val result = webView.hitTestResult

            if (result != null) {
                val type = result.type
                when (type) {
                    WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_ANCHOR_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                        // 画像リンクの URL を取得
                        var imgPath = result.extra

                        // GIFのURLは開けない。
                        if (imgPath != null) {
                            if (imgPath.contains(".gif")) return false

                            if (imgPath.contains("photo.2ch")) {
                                imgPath = imgPath.replace("s.2ch", "img.2ch")
                            }

                            // Only image hits are saved; a plain text link is no image.
                            if (type == WebView.HitTestResult.IMAGE_TYPE 
                                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                // 保存先を選んでから画像を保存する
                                checkPermission()
                                saveImgUrl = imgPath
                            }
                            //ロングクリックを有効にしたい場合はここをfalseに設定
                            return false
                        }
                    }
                }
            }
            //ロングクリックを無効にしたい場合はここをtrueに設定
            return false
        }
    }

    private fun safeUrlDecode(url: String): String {
        try {
            return if (url.isNotBlank() && url.contains("%") == true) {
                URLDecoder.decode(url, "utf-8") ?: url
            } else {
                url
            }
        } catch (e: UnsupportedEncodingException) {
            Log.e("WebViewActivity", "UnsupportedEncodingException: ${e.message}")
            Log.e("WebViewActivity", "Problematic URL: $url")
            return url
        } catch (e: IllegalArgumentException) {
            Log.e("WebViewActivity", "IllegalArgumentException in URLDecoder.decode: ${e.message}")
            Log.e("WebViewActivity", "Problematic URL: $url")
            return url
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Unexpected error in URLDecoder.decode: ${e.message}")
            Log.e("WebViewActivity", "Problematic URL: $url")
            return url
        }
    }

    /**
     * Revert finishes with RESULT_OK, while back finishes without a result once history runs out.
     * Every item, including unknown ones, closes the drawer and returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_item_revert) {
            setResult(Activity.RESULT_OK)
            finish()
        } else if (id == R.id.menu_item_back) {
            // 戻る
            if (mWebView == null || !mWebView!!.canGoBack()) {
                finish()
            } else {
                mWebView!!.goBack()
            }
        } else if (id == R.id.menu_item_forward) {
            // 進む
            if (mWebView != null && mWebView!!.canGoForward()) {
                mWebView!!.goForward()
            }
        } else if (id == R.id.menu_item_reload) {
            // 再読み込み
            reload()
        } else if (id == R.id.menu_item_open_browser) {
            val intent = Intent(Intent.ACTION_VIEW, mUrl.toUri())
            startActivity(intent)
        } else if (id == R.id.menu_item_bookmark) {
            // ブックマークに追加
            bookmark()
        } else if (id == R.id.menu_item_share) {
            // 共有
            share()
        } else if (id == R.id.menu_item_zoom_in) {
            // 拡大
            mWebView?.zoomIn()
        } else if (id == R.id.menu_item_zoom_out) {
            // 縮小
            mWebView?.zoomOut()
        }
        mDrawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }
}
