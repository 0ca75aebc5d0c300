/*
 * Keeps a process-wide SQLite table of article history with one row per article address, used to
 * record reads, ask whether a URL was read and trim the oldest rows. One shared instance comes
 * from getInstance. It opens a single writable handle when built, and each method that reads or
 * writes the table does so under one ReentrantLock, so calls from different threads take turns.
 * Inserting article fields also calls deleteOld, which reads its row cap from the default shared
 * preferences.
 */
package net.cynerel.base.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.provider.BaseColumns
import android.text.TextUtils
import androidx.preference.PreferenceManager
import java.util.concurrent.locks.ReentrantLock

/**
 * The constructor is private, so getInstance is the only way in and every caller shares one handle
 * and one lock.
 */
class HistoryDB private constructor(private val mContext: Context?) {

    /**
     * Reentrant, so insert can call deleteOld while holding it: the same thread takes it again
     * without deadlocking.
     */
    private val databaseLock = ReentrantLock()
    /**
     * Opened writable once here; on first use getWritableDatabase runs DatabaseHelper.onCreate,
     * which creates the table. Reads use this same handle.
     */
    private val mIsReadDB: SQLiteDatabase = DatabaseHelper(mContext).writableDatabase

    companion object {
        @Volatile
        private var instance: HistoryDB? = null
        private const val DATABASE_TABLE = "isReadTable"

        /**
         * Double-checked locking: the volatile read skips synchronization once the instance
         * exists, and the second check inside synchronized keeps two threads that both saw null
         * from building two instances. Only the context from the first call is kept.
         */
        fun getInstance(context: Context?): HistoryDB {
            return instance ?: synchronized(this) {
                instance ?: HistoryDB(context).also { instance = it }
            }
        }
    }

    fun delete(id: Long, selection: String, selectionArgs: Array<String?>?): Int {
        databaseLock.lock()
        return try {
            // For id 5 and selection "site_title = ?" the clause becomes "_id = 5 AND (site_title
            // = ?)"; an empty selection leaves just "_id = 5". selectionArgs bind only the
            // placeholders in selection.
            val where = "${DataColumns._ID} = $id" + (if (!TextUtils.isEmpty(selection)) " AND ($selection)" else "")
            mIsReadDB.delete(DATABASE_TABLE, where, selectionArgs)
        } finally {
            databaseLock.unlock()
        }
    }

    fun delete(articleUrl: String) {
        databaseLock.lock()
        //クリティカルセクションここから
        try {
            val values = ContentValues()
            values.put(DataColumns.ARTICLE_ADDRESS, articleUrl)
            val args = arrayOf(articleUrl)
            // article_address is unique, so this removes at most one row.
            mIsReadDB.delete(DATABASE_TABLE, DataColumns.ARTICLE_ADDRESS + "=?", args)
        } finally {
            databaseLock.unlock()
        }
    }

    fun deleteOld() {
        if (mContext != null) {
            // history_size is stored as a string preference, with a default cap of 150000 rows;
            // with a null context nothing is trimmed.
            val maxString = (PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("history_size", "150000") ?: "150000")
            deleteOld(Integer.valueOf(maxString))
        }
    }

    fun deleteOld(max: Int) {
        databaseLock.lock()
        //クリティカルセクションここから
        try {
            val builder = SQLiteQueryBuilder()
            builder.tables = DATABASE_TABLE
            val cursor = builder.query(mIsReadDB, null, null, null, null, null, null, null)
            val count = cursor.count
            cursor.close()
            // A max below zero turns trimming off. For count 150010 and max 150000 the subquery
            // picks the 10 smallest _id values, which under autoincrement are the earliest
            // inserted rows.
            if (max > -1 && count > max) {
                val deleteQuery =
                    "delete from " + DATABASE_TABLE + " where " + DataColumns._ID + " in (select " + DataColumns._ID + " from " + DATABASE_TABLE + " order by " + DataColumns._ID + " LIMIT " + (count - max) + ");"
                mIsReadDB.execSQL(deleteQuery)
                // vacuum rebuilds the file to give back the freed pages, and runs only after a
                // delete.
                mIsReadDB.execSQL("vacuum")
            }
        } finally {
            databaseLock.unlock()
        }
    }

    fun insert(initialValues: ContentValues?): Long {
        databaseLock.lock()
        //クリティカルセクションここから
        return try {
            val rowId: Long
            // Exceptions become sentinels, -2 for a constraint violation and -1 for anything else,
            // while SQLiteDatabase.insert itself reports failure as -1. Any id not above zero is
            // then rethrown as SQLException, so a caller gets a real row id or an exception.
            rowId = try {
                mIsReadDB.insert(DATABASE_TABLE, "", initialValues)
            } catch (e: SQLiteConstraintException) {
                e.printStackTrace()
                -2
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
            if (rowId > 0) {
                rowId
            } else throw SQLException("Failed to insert row")
        } finally {
            databaseLock.unlock()
        }
    }

    fun insert(
        articleTitle: String?,
        articleUrl: String?,
        articleDate: String?,
        siteTitle: String?,
        siteUrl: String?
    ): Long {
        databaseLock.lock()
        //クリティカルセクションここから
        try {
            // Unlike the ContentValues overload, this one returns the -1 or -2 sentinel instead of
            // throwing.
            val initialValues = ContentValues()
            initialValues.put(DataColumns.ARTICLE_TITLE, articleTitle)
            initialValues.put(DataColumns.ARTICLE_ADDRESS, articleUrl)
            initialValues.put(DataColumns.ARTICLE_DATE, articleDate)
            initialValues.put(DataColumns.SITE_TITLE, siteTitle)
            initialValues.put(DataColumns.SITE_ADDRESS, siteUrl)
            val rowId: Long
            rowId = try {
                mIsReadDB.insert(DATABASE_TABLE, "", initialValues)
            } catch (e: SQLiteConstraintException) {
                e.printStackTrace()
                -2
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
            // Runs after every insert, failed or not; taking the lock again here is allowed
            // because it is reentrant.
            deleteOld()
            return rowId
        } finally {
            databaseLock.unlock()
        }
    }

    fun query(
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?,
        limitClause: String?
    ): Cursor {
        this.databaseLock.lock()
        //クリティカルセクションここから
        return try {
            val builder = SQLiteQueryBuilder()

            builder.tables = DATABASE_TABLE

            // Group-by and having are null; limitClause is a plain SQL LIMIT string such as "20".
            builder.query(mIsReadDB, projection, selection, selectionArgs, null, null, sortOrder, limitClause)

        } finally {
            this.databaseLock.unlock()
        }
    }

    fun update(
        id: Long,
        values: ContentValues?,
        selection: String,
        selectionArgs: Array<String?>?
    ): Int {
        this.databaseLock.lock()
        //クリティカルセクションここから
        return try {
            // Builds the same id clause as delete, so selection only narrows the single row chosen
            // by id.
            val where =
                DataColumns._ID + " = " + id + if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""
            mIsReadDB.update(DATABASE_TABLE, values, where, selectionArgs)
        } finally {
            this.databaseLock.unlock()
        }
    }

    /**
     * No id filter here: where applies to the whole table, and a null where updates every row.
     */
    fun update(values: ContentValues?, where: String?, whereArgs: Array<String?>?): Int {
        databaseLock.lock()
        //クリティカルセクションここから
        return try {
            mIsReadDB.update(DATABASE_TABLE, values, where, whereArgs)
        } finally {
            databaseLock.unlock()
        }
    }

    fun isRead(url: String): Boolean {
        databaseLock.lock()
        //クリティカルセクションここから
        return try {
            val args = arrayOf(url)
            val builder = SQLiteQueryBuilder()
            builder.tables = DATABASE_TABLE
            // Matches the exact address; since that column is unique, count is 0 or 1.
            val cursor = builder.query(mIsReadDB, null, DataColumns.ARTICLE_ADDRESS + "=?", args, null, null, null, null)
            val count = cursor.count
            cursor.close()
            count > 0
        } finally {
            databaseLock.unlock()
        }
    }

    /**
     * Closes the handle the shared instance keeps using, so it belongs only at the end of all
     * history access.
     */
    fun closeSingleton() {
        if (mIsReadDB.isOpen) {
            mIsReadDB.close()
        }
    }

    /**
     * Does nothing, leaving the shared handle open for other holders of the singleton.
     */
    fun close() {
    }

    fun deleteAll() {
        databaseLock.lock()
        //クリティカルセクションここから
        try {
            // LIKE '%' matches every non-null _id, and _id is the primary key, so every row is
            // removed.
            val clause = "${DataColumns._ID} like '%'"
            mIsReadDB.delete(DATABASE_TABLE, clause, null)
        } finally {
            databaseLock.unlock()
        }
    }

    /**
     * Column names for the table; _ID repeats the BaseColumns value.
     */
    interface DataColumns : BaseColumns {
        companion object {
            const val _ID = "_id"
            const val ARTICLE_TITLE = "article_title"
            const val ARTICLE_ADDRESS = "article_address"
            const val ARTICLE_DATE = "article_date"
            const val SITE_TITLE = "site_title"
            const val SITE_ADDRESS = "site_address"
        }
    }

    private class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(DATABASE_CREATE)
        }

        /**
         * Empty: with only version 1 there is no schema change to apply.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        companion object {
            private const val DATABASE_VERSION = 1
            private const val DATABASE_NAME = "history"
            /**
             * The unique constraint on article_address is what keeps one row per URL; article_date
             * and both site columns have no declared type.
             */
            private const val DATABASE_CREATE =
                "create table " + DATABASE_TABLE +
                        " (" + DataColumns._ID + " integer primary key autoincrement, " +
                        DataColumns.ARTICLE_TITLE + " text," +
                        DataColumns.ARTICLE_ADDRESS + " text unique," +
                        DataColumns.ARTICLE_DATE + "," +
                        DataColumns.SITE_TITLE + "," +
                        DataColumns.SITE_ADDRESS +
                        ");"
        }

    }
}
