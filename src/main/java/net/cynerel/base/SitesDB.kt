/*
 * Keeps the site catalog in the SQLite table sitesTable, where rss_address is unique. insert() and
 * delete() work by rss_address, update() passes its arguments straight to SQLiteDatabase.update,
 * and queryShown() supplies the rows for SiteList. The writable database is opened in the
 * constructor and stays open until close().
 */
package net.cynerel.base

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 表示するサイトのDB。サイト一覧CSVから登録される。rss_address が行のキー
 */
class SitesDB(context: Context?) {
    private val mDB: SQLiteDatabase = DatabaseHelper(context).writableDatabase

    /**
     * 登録済みの rss_address なら何もしない。show が 0 のサイトはタブに出さない
     */
    fun insert(title: String?, siteUrl: String?, rssUrl: String?, description: String?, category: String?, show: Int = 1): Long {
        val values = ContentValues()
        values.put("title", title)
        values.put("site_address", siteUrl)
        values.put("rss_address", rssUrl)
        values.put("description", description)
        values.put("category", category)
        values.put("show", show)
        // With CONFLICT_IGNORE, SQLite keeps the existing row and the call returns -1, the same
        // value as any other failure.
        return mDB.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun delete(rssUrl: String?): Int {
        // Returns the number of rows removed. Because rss_address is unique, this is 0 or 1 for a
        // non-null rssUrl.
        return mDB.delete(TABLE, "rss_address=?", arrayOf(rssUrl))
    }

    fun update(values: ContentValues?, where: String?, whereArgs: Array<String?>?): Int {
        return mDB.update(TABLE, values, where, whereArgs)
    }

    /**
     * タブに出すサイトを登録順に返す
     */
    fun queryShown(): Cursor {
        // show is compared with the string "1". The column's integer affinity makes SQLite convert
        // that string, so rows stored with show = 1 match.
        return mDB.query(TABLE, null, "show=?", arrayOf("1"), null, null, "_id")
    }

    fun close() {
        mDB.close()
    }

    private class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, "sites", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "create table " + TABLE + " (_id integer primary key autoincrement, title text, " +
                        "site_address text, rss_address text unique, description text, category text, show integer);"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        private const val TABLE = "sitesTable"
    }
}
