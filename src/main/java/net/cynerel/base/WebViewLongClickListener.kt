/*
 * Handles a long press on the article WebView by asking it what was pressed and showing a dialog
 * of actions. Images get save, image search and close; plain links get copy URL, share, copy link
 * text and search link text. Saving hands the URL to WebViewActivity and asks it to check
 * permission, so the file is written there. The two link-text actions cannot read the text
 * directly: they pass a Message to requestFocusNodeHref and act when the WebView sends it back
 * with the text under "title".
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import java.net.URLEncoder

//　長押し処理
class WebViewLongClickListener(
    private val webViewActivity: WebViewActivity,
    private val sharedPreferences: SharedPreferences,
    private val myActivity: Activity
) : View.OnLongClickListener {
    /**
     * The URL is stored on the activity before the permission check, so the save that runs after
     * permission is granted can read it.
     */
    fun saveImgFile(url: String){
        webViewActivity.saveImgUrl = url
        webViewActivity.checkPermission()
    }
    override fun onLongClick(v: View): Boolean {
        // The cast requires that this listener is set only on a WebView; any other view throws
        // ClassCastException.
        val webview: WebView = v as WebView
        // hitTestResult describes the element under the last touch; extra holds the image or link
        // URL, or null.
        val result = webview.hitTestResult
        // Other hit types, such as plain text, edit fields or phone numbers, match no branch and
        // show no dialog.
        when (result.type) {
            // Linked images get the image menu, not the link menu.
            WebView.HitTestResult.IMAGE_TYPE,
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                val extra = result.extra
                // When extra holds no URL, no menu is shown.
                if (extra != null) {

                    val items = arrayOf(
                        "画像を保存する",
                        "この画像で検索する",
                        "閉じる"
                    )
                    AlertDialog.Builder(webViewActivity).apply {
                        // which is the index into items, so reordering items means renumbering
                        // these branches.
                        setItems(items) { _, which->
                            when (which) {
                                0 -> {
                                    // 画像を保存する
                                    saveImgFile(extra)
                                }
                                1 -> {
                                    // この画像で検索する
                                    val imageSearchUrl = sharedPreferences.getString("imageSearchUrl",
                                        webViewActivity.getString(R.string.imageSearchUrl))
                                    // The encoded image URL is appended to the search prefix from
                                    // preferences, or to the string resource if none is set.
                                    val uri = Uri.parse(imageSearchUrl + URLEncoder.encode(extra, "utf-8"))
                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                    webViewActivity.startActivity(intent)
                                }
                                // The dialog closes itself after any item is tapped, so this
                                // branch needs no code.
                                2 -> {
                                    // 閉じる
                                }
                            }
                        }
                    }.show()
                }
            }
            WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                val extra = result.extra
                if (extra != null) {
                    // These labels come from string resources, and their order must match branches
                    // 0 to 3 below.
                    val items = arrayOf(
                        webViewActivity.getString(R.string.copy_link_address),
                        webViewActivity.getString(R.string.share_link),
                        webViewActivity.getString(R.string.copy_link_text),
                        webViewActivity.getString(R.string.search_link_text)
                    )
                    val builder = AlertDialog.Builder(webViewActivity)
                    builder.setItems(items) { _, which ->
                        when (which) {
                            0 -> {
                                // リンクのURLをコピーする
                                val clipboard = myActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The clip label is empty; only the URL is copied.
                                clipboard.setPrimaryClip(ClipData.newPlainText("", extra))
                                // The toast shows the copied URL as confirmation.
                                Toast.makeText(webViewActivity, extra, Toast.LENGTH_SHORT).show()
                            }
                            1 -> {
                                //共有（リンク先）
                                try {
                                    val msg = extra.toString()
                                    val intent = Intent(Intent.ACTION_SEND)
                                    intent.type = "text/plain"
                                    intent.putExtra(Intent.EXTRA_TEXT, msg)
                                    // The page title stored on WebViewActivity becomes the share
                                    // subject.
                                    intent.putExtra(
                                        Intent.EXTRA_SUBJECT,
                                        webViewActivity.mTitle
                                    )
                                    // createChooser makes the system show the app picker each time
                                    // instead of using a default app.
                                    webViewActivity.startActivity(
                                        Intent.createChooser(
                                            intent,
                                            webViewActivity.getString(R.string.msg_share_file)
                                        )
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    // Shown when no app accepts plain-text ACTION_SEND. Any other
                                    // exception falls to the general message below.
                                    Toast.makeText(
                                        myActivity,
                                        "共有するためのアプリが見つかりませんでした",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    e.printStackTrace()
                                } catch (e: Exception) {
                                    Toast.makeText(myActivity, "失敗しました", Toast.LENGTH_SHORT).show()
                                    e.printStackTrace()
                                }
                            }
                            2 -> {
                                // リンクテキストをコピー(ただしAタグを取得できたときに限る)
                                val looper = Looper.myLooper()
                                // Looper.myLooper() returns null on a thread without a looper;
                                // then no handler or message exists.
                                val handler: Handler? = looper?.let {
                                    // The callback runs on this thread's looper when the WebView
                                    // sends the message back. m.data then holds the focused link's
                                    // values, with the link text under "title".
                                    val callback = Handler.Callback { m ->
                                        val data = m.data
                                        // Logs every key in the bundle; it has no effect on the
                                        // copy.
                                        for (key in data.keySet()) Log.d("context_menu_test", "KEY: $key, VALUE: " + data[key])
                                        val title = data.getString("title")
                                        val clipboard = myActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        val clip: ClipData = ClipData.newPlainText("", title.toString())
                                        clipboard.setPrimaryClip(clip)
                                        Toast.makeText(webViewActivity, title.toString(), Toast.LENGTH_SHORT).show()
                                        true
                                    }
                                    Handler(it, callback)
                                }
                                // obtainMessage ties the message to this handler, so the WebView's
                                // reply reaches the callback above.
                                val msg = handler?.obtainMessage()
                                // The WebView fills in the message data and sends it later, so the
                                // copy happens after this call returns.
                                webview.requestFocusNodeHref(msg)
                                Log.d("context_menu_test", msg.toString())
                            }
                            // Same async lookup as the copy-text branch; here the link text
                            // becomes the web-search query.
                            3 -> {
                                // 選択した文字を検索する
                                val looper = Looper.myLooper()
                                val handler: Handler? = looper?.let {
                                    val callback = Handler.Callback { m ->
                                        val data = m.data
                                        for (key in data.keySet()) Log.d("context_menu_test", "KEY: $key, VALUE: " + data[key])
                                        val title = data.getString("title")
                                        // ACTION_WEB_SEARCH with SearchManager.QUERY asks a web
                                        // search app to search for the link text.
                                        val i = Intent(Intent.ACTION_WEB_SEARCH)
                                        i.putExtra(SearchManager.QUERY, title.toString())
                                        // Only launched when some app handles ACTION_WEB_SEARCH,
                                        // which avoids ActivityNotFoundException.
                                        if(i.resolveActivity(webViewActivity.getPackageManager()) != null) {
                                            webViewActivity.startActivity(i)
                                        }
                                        true
                                    }
                                    Handler(it, callback)
                                }
                                val msg = handler?.obtainMessage()
                                webview.requestFocusNodeHref(msg)
                            }
                        }
                    }
                    // show() returns at once. The choice is handled later in the setItems
                    // callback, after onLongClick has already returned.
                    builder.show()
                }
            }
        }
        // Returning false leaves the long press unconsumed, so the WebView's own long-press
        // handling still runs after the dialog is shown.
        return false
    }
}
