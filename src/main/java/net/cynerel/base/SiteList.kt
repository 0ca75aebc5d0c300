/*
 * Takes a snapshot of the shown sites from SitesDB, once, at construction, ordered by _id. Later
 * changes to the database need a new SiteList, which MainActivity.reload() builds. Positions are
 * indexes into this snapshot, so getSite and getTitle throw for any position outside 0 to
 * getCount()-1.
 */
package net.cynerel.base

import android.content.Context

/**
 * タブに表示するサイトの一覧。SitesDB の表示するサイトから作る
 */
class SiteList(context: Context) {
    private val mSites = ArrayList<Site>()

    init {
        val db = SitesDB(context)
        val cursor = db.queryShown()
        while (cursor.moveToNext()) {
            mSites.add(
                Site(
                    context,
                    cursor.getString(cursor.getColumnIndexOrThrow("title")),
                    cursor.getString(cursor.getColumnIndexOrThrow("rss_address")),
                    cursor.getString(cursor.getColumnIndexOrThrow("site_address"))
                )
            )
        }
        // The cursor and the database are both closed once the rows are read, so the list holds no
        // open database.
        cursor.close()
        db.close()
    }

    fun getSite(position: Int): Site {
        return mSites[position]
    }

    fun getTitle(position: Int): String {
        return mSites[position].mTitle
    }

    fun getCount(): Int {
        return mSites.size
    }

    /**
     * 全サイトを未取得に戻す。次に表示したときに読み直す
     */
    fun clearAlreadyGet() {
        for (i in mSites.indices) {
            clearAlreadyGet(i)
        }
    }

    fun clearAlreadyGet(position: Int) {
        val site = mSites[position]
        site.clearListItemArray()
        site.isAlreadyGet = false
        site.mIsGetStarted = false
    }
}
