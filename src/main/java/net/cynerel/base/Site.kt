/*
 * Holds the feed for one site and loads its items on demand. getContent fetches the feed once and
 * chooses parseJson or parseXml based on a ".json" suffix; both fill listItemArray with items
 * marked as read or bookmarked. The mIsGetStarted and isAlreadyGet flags record that a fetch has
 * started or finished, and both stay set even when the fetch fails. Callers read results through
 * getListItemArray, getListItem and listItemArraySize.
 */
package net.cynerel.base

import android.content.Context
import android.util.Xml
import java.io.IOException
import java.io.StringReader
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Site
 */
class Site constructor(
    context: Context,
    val mTitle: String,
    url: String,
    siteUrl: String
) {
    /**
     * Requests to the www host are rewritten to the bare host before the URL is used.
     */
    var mRssFeedUrl: String = url.replace("www.feeds.example", "feeds.example")
    var mSiteUrl: String = siteUrl
    /**
     * Stored for callers and not used in this class.
     */
    var mScrollPosition = 0
    private val mContext: Context
    /**
     * Set once a fetch has ended, whether it succeeded or failed.
     */
    var isAlreadyGet = false
    /**
     * Guards getContent so that each Site fetches at most once, even if the fetch fails.
     */
    var mIsGetStarted = false
    /**
     * Read-only access is through getListItemArray, which returns this same list rather than a
     * copy.
     */
    private val listItemArray = ArrayList<ListItem>()
    /**
     * Assigned in init and used only by the JSON path.
     */
    private val mNgWordsCheck: NgWordsCheck

    // 除外リスト
    var okNgSiteList: OkNgSiteList? = null

    val listItemArraySize: Int
        get() = listItemArray.size

    /**
     * Makes the request on the calling thread. Any exception, including one caused by a null JSON
     * body, is caught and printed, and the Site still counts as loaded.
     */
    fun getContent() {
        if (!mIsGetStarted) {
            try {
                mIsGetStarted = true
                val responseBody: String? = MyRequest.request(mRssFeedUrl, mContext)

                if (mRssFeedUrl.endsWith(".json")) {
                    parseJson(responseBody!!)
                } else {
                    parseXml(responseBody)
                }

                isAlreadyGet = true
            } catch (e: Exception) {
                isAlreadyGet = true
                e.printStackTrace()
            }
        }
    }

    fun getListItemArray(): ArrayList<ListItem> {
        // Calls after the first fetch return the list as it stands, without another request.
        getContent()
        return listItemArray
    }

    fun getListItem(position: Int): ListItem {
        // Throws IndexOutOfBoundsException for a position outside 0 until listItemArraySize.
        return listItemArray[position]
    }

    /**
     * The flags are not reset, so a later getContent does not fetch again and the list stays
     * empty.
     */
    fun clearListItemArray() {
        listItemArray.clear()
    }

    /**
     * json の解析
     *
     * @param json json
     * @return なし

     */
    private fun parseJson(json: String) {
        //既読チェック用にDBオープン
        val historyDB: HistoryDB =
            HistoryDB.getInstance(
                mContext
            )
        // Opened for each parse and closed in the finally block.
        val bookmarkDB: BookmarkDB = BookmarkDB(mContext)

        this.okNgSiteList = OkNgSiteList(mContext)

        try {
            // Expects a root object whose "item" key holds an array. A missing key or malformed
            // JSON is caught below and adds nothing.
            var items: JSONArray = JSONObject(json).getJSONArray("item")
            val len: Int = items.length()
            for (i in 0 until len) {
                val item: JSONObject = items.getJSONObject(i)
                val row = ListItem()
                // A missing title throws, which stops all remaining items. Items already added are
                // kept.
                val title: String = item.getString("title")
                row.setTitle(title)


                // URL
                var url: String = ""
                try {
                    url = item.getString("link")
                    row.setArticleUrl(url)
                } catch (e: JSONException) {
                }

                // ブログのURL
                try {
                    // If origLink is present, it overrides link, and its value is also used for
                    // the read and bookmark lookups.
                    url = item.getString("origLink")
                    row.setArticleUrl(url)
                } catch (e: JSONException) {
                }
                row.setIsRead(historyDB.isRead(url))

                row.setIsInBookmark(bookmarkDB.isInBookmark(url))

                // 日付
                try {
                    val date: String = item.getString("date")
                    // Stored as the raw string, without converting seconds.
                    row.setDate(date)
                } catch (e: JSONException) {
                }

                try {
                    val date: String = item.getString("pubDate")
                    row.setPubDate(date)
                } catch (e: JSONException) {
                }

                try {
                    // The key checked here is the lowercase blogtitle.
                    val siteName: String = item.getString("blogtitle")
                    row.setSiteName(siteName)
                } catch (e: JSONException) {
                }

                try {
                    val point: String = item.getString("point")
                    row.setmPoint(point)
                } catch (e: JSONException) {
                }

                // Applies the same three filters as the news list: a "PR" substring in the title,
                // the site list and NG words.
                if (title.indexOf("PR") < 0 && okNgSiteList!!.isOk(row.getArticleUrl()) && mNgWordsCheck
                        .isOk(title)
                ) {
                    listItemArray.add(row)
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } finally {
            // Runs whether parsing succeeds or fails, so the bookmark DB is never left open.
            bookmarkDB.close()
        }
    }

    /**
     * XMLの解析
     *
     * @param xml XML文字列
     * @return なし

     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parseXml(xml: String?) {
        // Every exception in this method, including the one a null input causes at setInput, is
        // caught and printed, so the declared exceptions do not reach callers.
        val parser: XmlPullParser = Xml.newPullParser()

        //既読チェック用にDBオープン
        val historyDB: HistoryDB =
            HistoryDB.getInstance(
                mContext
            )
        val bookmarkDB: BookmarkDB = BookmarkDB(mContext)


        try {
            var event = 0
            // Stays null until the first item start tag, so channel-level tags such as the feed
            // title are ignored.
            var listItem: ListItem? = null
            var exception: Exception? = null

            try {
                parser.setInput(StringReader(xml))
                event = parser.eventType
            } catch (e: Exception) {
                exception = e
            }

            if (exception == null) {
                loop@ while (event != XmlPullParser.END_DOCUMENT) {
                    try {
                        when (event) {
                            XmlPullParser.START_TAG -> {
                                val startTagName: String = parser.name

                                // Each item start tag begins a new ListItem. The previous one was
                                // already added or dropped at its end tag.
                                if (startTagName == "item") {
                                    listItem = ListItem()
                                } else if (listItem != null) {
                                    if (startTagName == "title") {
                                        listItem.setTitle(parser.nextText())
                                    } else if (startTagName == "date") {
                                        listItem.setDate(parser.nextText())
                                    } else if (startTagName == "pubDate") {
                                        listItem.setPubDate(parser.nextText())
                                    } else if (startTagName == "point") {
                                        listItem.setmPoint(parser.nextText())
                                    } else if (startTagName == "link") {
                                        val url: String = parser.nextText()
                                        // An empty link does not overwrite a URL that is already
                                        // set.
                                        if (url != "") {
                                            listItem.setArticleUrl(url)
                                        }
                                    } else if (startTagName == "blogtitle") {
                                        listItem.setSiteName(parser.nextText())
                                    } else if (startTagName == "origLink") {
                                        // Whichever of link and origLink comes later in the
                                        // document wins. For example, if origLink "b" is followed
                                        // by link "a", the URL ends as "a", but an empty link
                                        // leaves "b".
                                        listItem.setArticleUrl(parser.nextText())
                                    } else if (startTagName == "description") {
                                    }
                                }
                            }
                            // Only the PR filter is applied on this path. The site list and NG
                            // words are not checked.
                            XmlPullParser.END_TAG -> if (parser.name == "item") {
                                listItem!!.setmSiteUrl(mSiteUrl)
                                val title: String = listItem.getTitle().toString()

                                if (title.indexOf("PR") < 0) {
                                    val articleUrl: String = listItem.getArticleUrl()


                                    listItem.setIsRead(historyDB.isRead(articleUrl))
                                    listItem.setIsInBookmark(bookmarkDB.isInBookmark(listItem.getArticleUrl()))
                                    listItemArray.add(listItem)
                                }
                            }
                        }
                        // Tags that call nextText have already moved the parser to their end tag,
                        // so this advances to the next event.
                        event = parser.next()
                    } catch (e: Exception) {
                        exception = e
                        // Parsing stops at the first error, but items already added remain in the
                        // list.
                        break@loop
                    }
                }
            }
            exception?.printStackTrace()
        } finally {
            bookmarkDB.close()
        }
    }

    init {
        // Runs after the property initializers above, so none of them can use mContext.
        mContext = context
        mNgWordsCheck = NgWordsCheck(mContext)
    }
}
