/*
 * Keeps bookmarked articles in the SQLite table bookmarkTable, using the column names from
 * HistoryDB.DataColumns. The writable database is opened once in the constructor and held until
 * close(). Every other method uses that same handle, so none of them may be called after close().
 * The article URL column is unique, which lets insert() tell a duplicate apart from other failures
 * and lets isInBookmark() and delete() key on the URL alone.
 */
package net.cynerel.base

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import net.cynerel.base.history.HistoryDB.DataColumns

/**
 * ブックマークのDB。列は履歴 (HistoryDB) と同じ
 */
class BookmarkDB(context: Context?) {
    /**
     * Opening the writable database runs DatabaseHelper.onCreate when the file does not exist yet,
     * so the table is in place before any query.
     */
    private val mDB: SQLiteDatabase = DatabaseHelper(context).writableDatabase

    fun query(
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<out String?>?,
        sortOrder: String?,
        limitClause: String?
    ): Cursor {
        // All arguments go straight to SQLiteQueryBuilder. A null projection returns every column,
        // and a limitClause such as "20" caps the number of rows.
        val builder = SQLiteQueryBuilder()
        builder.tables = DATABASE_TABLE
        // The cursor is returned open, and the caller must close it.
        return builder.query(mDB, projection, selection, selectionArgs, null, null, sortOrder, limitClause)
    }

    /**
     * 追加した行の id を返す。登録済みのURLなら -2、その他の失敗は -1
     * 日付・サイト名がなければ (履歴・ブックマークから開いた記事) 空文字で保存する。一覧はどちらも null でなく読む
     */
    fun insert(
        articleTitle: String?,
        articleUrl: String?,
        articleDate: String?,
        siteTitle: String?,
        siteUrl: String?
    ): Long {
        val values = ContentValues()
        values.put(DataColumns.ARTICLE_TITLE, articleTitle)
        values.put(DataColumns.ARTICLE_ADDRESS, articleUrl)
        values.put(DataColumns.ARTICLE_DATE, articleDate ?: "")
        values.put(DataColumns.SITE_TITLE, siteTitle ?: "")
        values.put(DataColumns.SITE_ADDRESS, siteUrl)
        return try {
            // Because of the unique constraint on ARTICLE_ADDRESS, a second insert of the same URL
            // throws SQLiteConstraintException. That exception is caught first, so the duplicate
            // case is kept apart from every other exception.
            mDB.insertOrThrow(DATABASE_TABLE, null, values)
        } catch (e: SQLiteConstraintException) {
            -2
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    fun isInBookmark(url: String?): Boolean {
        // This counts matching rows without reading them. For a non-null url the unique column
        // keeps the count at 0 or 1.
        val cursor = query(null, DataColumns.ARTICLE_ADDRESS + "=?", arrayOf(url), null, null)
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    fun delete(articleUrl: String?) {
        mDB.delete(DATABASE_TABLE, DataColumns.ARTICLE_ADDRESS + "=?", arrayOf(articleUrl))
    }

    fun deleteAll() {
        // A null where clause deletes every row but keeps the table.
        mDB.delete(DATABASE_TABLE, null, null)
    }

    fun close() {
        mDB.close()
    }

    private class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, "bookmark", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // ARTICLE_DATE, SITE_TITLE and SITE_ADDRESS have no declared type, so SQLite stores
            // each value as it is given.
            db.execSQL(
                "create table " + DATABASE_TABLE +
                        " (" + DataColumns._ID + " integer primary key autoincrement, " +
                        DataColumns.ARTICLE_TITLE + " text," +
                        DataColumns.ARTICLE_ADDRESS + " text unique," +
                        DataColumns.ARTICLE_DATE + "," +
                        DataColumns.SITE_TITLE + "," +
                        DataColumns.SITE_ADDRESS +
                        ");"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object {
        private const val DATABASE_TABLE = "bookmarkTable"
    }
}
