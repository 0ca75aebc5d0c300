/*
 * Downloads a site-list CSV, parses it and updates the local site database according to a mode
 * string passed to execute, bracketed by toasts on the main thread. execute launches on the main
 * dispatcher, shows a starting toast, switches to the IO dispatcher for downloading and database
 * work, then returns to the main thread to report the outcome. The work done on the IO thread
 * decides which message the final toast shows by writing mToastMessage. Rows with 13 or fewer
 * columns are skipped in every mode, because column 13 holds the marker text that all branches
 * test.
 */
package net.cynerel.base

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import au.com.bytecode.opencsv.CSVReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CSV取得用のCoroutineクラス
 */
class GetCsvCoroutine(
    private val mContext: Context,
    private val mIsShow: Boolean
) : CoroutineScope {
    
    /**
     * Mode taken from execute's argument: "delete", "check" or "both". It stays null when the
     * argument is empty, and a null, empty or "both" value selects the register-all branch.
     */
    private var mDelete: String? = null
    /**
     * Parent of every coroutine launched here. cancel() cancels it for good, so any execute call
     * made after cancel starts nothing.
     */
    private var job: Job = Job()
    /**
     * Opened when the object is built and closed at the end of doInBackground, so the same
     * instance serves the whole run.
     */
    private val mSiteDB: SitesDB = SitesDB(mContext)
    private var mToastMessagePre: String = "初期化を開始しました。しばらくお待ち下さい"
    /**
     * Default result message. It is shown unchanged when the mode is neither "delete" nor "check",
     * and error or mode branches overwrite it.
     */
    private var mToastMessage: String = "初期化しました"
    
    /**
     * Main plus job makes launch start on the UI thread, so onPreExecute and onPostExecute may
     * touch Toast and the activity while only doInBackground moves to IO.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    
    /**
     * タスクをキャンセル
     */
    fun cancel() {
        // Cancelling while doInBackground is suspended in withContext stops the launched block, so
        // onPostExecute and its toast do not run.
        job.cancel()
    }
    
    /**
     * 非同期処理の実行
     */
    fun execute(s: String): Job = launch {
        // The three steps run in sequence inside one coroutine: pre-toast, IO work, then the
        // post-toast. The UI step reads mToastMessage only after the IO step has finished writing
        // it.
        onPreExecute()
        doInBackground(s)
        onPostExecute()
    }
    
    /**
     * 実行前処理 (UI Thread)
     */
    private fun onPreExecute() {
        Toast.makeText(mContext, mToastMessagePre, Toast.LENGTH_SHORT).show()
    }
    
    /**
     * バックグラウンド処理 (IO Dispatcher)
     */
    private suspend fun doInBackground(params: String): Void? = withContext(Dispatchers.IO) {
        // The download target comes from a string resource and is fetched synchronously here on
        // the IO dispatcher.
        val listUrl = mContext.resources.getString(R.string.listFileName)
        val csvBytes = MyRequest.getByteArrayFromURL(listUrl, mContext)
        
        // Null check before using CSV data
        if (csvBytes == null) {
            Log.e("GetCsvCoroutine", "Failed to download CSV file from: $listUrl")
            mToastMessage = "CSVファイルのダウンロードに失敗しました"
            // Returning null skips parsing, but onPostExecute still runs and shows the
            // download-failure message.
            return@withContext null
        }
        
        if (params.isNotEmpty()) {
            mDelete = params
        }

        // DBへの登録
        val csvString: String
        try {
            // Decodes the downloaded bytes as UTF-8 text; the same text is later turned back into
            // bytes for each CSV reader.
            csvString = String(csvBytes, charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            Log.e("GetCsvCoroutine", "UnsupportedEncodingException: ${e.message}")
            mToastMessage = "CSVファイルの文字エンコーディングエラー"
            e.printStackTrace()
            return@withContext null
        }

        // An empty download body skips all database work yet still closes the database and keeps
        // the default message.
        if (!TextUtils.isEmpty(csvString)) {
            // バイト配列→文字列→バイト配列→ストリーム→CSVデータ読み込み
            val stringBytes = csvString.toByteArray()
            val byteArrayInputStream = ByteArrayInputStream(stringBytes)
            
            try {
                // Comma separator, double-quote quoting and zero skipped lines, so the first line
                // is treated as data like any other row.
                val reader = CSVReader(InputStreamReader(byteArrayInputStream, "UTF-8"), ',', '"', 0)
                
                // "both" is excluded here so that it falls through to the register-all branch,
                // where it only adds deletions of marked rows.
                if (!TextUtils.isEmpty(mDelete) && mDelete != "both") {
                    // 削除フラグ付きのサイトを削除
                    if (mDelete == "delete") {
                        var nextLine = reader.readNext()
                        while (nextLine != null) {
                            // Rows without a column 13 are ignored silently in this mode. A
                            // failure on one row is logged and the loop moves on.
                            if (nextLine.size > 13) {
                                try {
                                    if (nextLine[13].contains("xxxxx")) {
                                        // Column 0 is the value passed to delete. The same column
                                        // is used as the RSS address in the other modes.
                                        mSiteDB.delete(nextLine[0])
                                    }
                                } catch (e: Exception) {
                                    Log.e("GetCsvCoroutine", "Error processing delete CSV row: ${e.message}")
                                }
                            }
                            nextLine = reader.readNext()
                        }
                        // Set even when no row matched, so the toast only reports that the pass
                        // finished.
                        mToastMessage = "削除しました"
                    } else if (mDelete == "check") {
                        // RSSアドレスを更新した後、サイトの追加・削除を行う
                        var nextLine = reader.readNext()
                        while (nextLine != null) {
                            if (nextLine.size > 13) {
                                try {
                                    // First pass of "check": for every unmarked row, the site
                                    // whose title equals column 2 gets its rss_address set to
                                    // column 0. For example, a row with columns 0="a", 2="T"
                                    // updates the site titled "T" to address "a".
                                    if (!nextLine[13].contains("xxxxx")) {
                                        val args = arrayOf(nextLine[2])
                                        val values = ContentValues()
                                        values.put("rss_address", nextLine[0])
                                        mSiteDB.update(values, "title=?", args)
                                    }
                                } catch (e: Exception) {
                                    Log.e("GetCsvCoroutine", "Error updating RSS address: ${e.message}")
                                }
                            }
                            nextLine = reader.readNext()
                        }
                        
                        // The first reader is exhausted by the update pass, so a second reader
                        // over the same text drives the add/delete pass.
                        val byteArrayInputStream2 = ByteArrayInputStream(csvString.toByteArray())
                        val reader2 = CSVReader(InputStreamReader(byteArrayInputStream2, "UTF-8"), ',', '"', 0)
                        nextLine = reader2.readNext()
                        
                        // Three specific package names restrict insertion to rows whose column 13
                        // contains that app's keyword. Marked rows are deleted in all of them, and
                        // these loops have no per-row exception handling.
                        if (mContext.packageName == "jp.gr.java_conf.se.matome.soccer") {
                            while (nextLine != null) {
                                if (nextLine.size > 13) {
                                    if (nextLine[13].contains("xxxxx")) {
                                        mSiteDB.delete(nextLine[0])
                                    } else if (nextLine[13].contains("サッカー")) {
                                        // Insert arguments are columns 2, 1, 0 and 10 followed by
                                        // an empty string, the same order used throughout this
                                        // file.
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                    }
                                }
                                nextLine = reader2.readNext()
                            }
                        } else if (mContext.packageName == "net.cynerel.matome.baseball") {
                            while (nextLine != null) {
                                if (nextLine.size > 13) {
                                    if (nextLine[13].contains("xxxxx")) {
                                        mSiteDB.delete(nextLine[0])
                                    } else if (nextLine[13].contains("野球")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                    }
                                }
                                nextLine = reader2.readNext()
                            }
                        } else if (mContext.packageName == "net.cynerel.matome.body") {
                            while (nextLine != null) {
                                if (nextLine.size > 13) {
                                    if (nextLine[13].contains("xxxxx")) {
                                        mSiteDB.delete(nextLine[0])
                                    } else if (nextLine[13].contains("筋トレ")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                    }
                                }
                                nextLine = reader2.readNext()
                            }
                        } else {
                            while (nextLine != null) {
                                if (nextLine.size > 13) {
                                    try {
                                        if (nextLine[13].contains("xxxxx")) {
                                            mSiteDB.delete(nextLine[0])
                                        } else if (!nextLine[13].contains("xxx")) {
                                            mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                        } else {
                                            if (!nextLine[13].contains("xxxxx")) {
                                                mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Log.e("GetCsvCoroutine", "Error processing check CSV row: ${e.message}")
                                    }
                                }
                                nextLine = reader2.readNext()
                            }
                        }
                        // Reported once both passes have completed, whichever package branch ran.
                        mToastMessage = "更新しました"
                    }
                } else {
                    // 全サイトの登録
                    var nextLine = reader.readNext()
                    while (nextLine != null) {
                        // Register-all branch: for the three specific packages, rows with the app
                        // keyword are inserted normally, rows with the sports keyword are inserted
                        // with an extra 0, and any other row is skipped.
                        if (nextLine.size > 13) {
                            try {
                                if (mContext.packageName == "jp.gr.java_conf.se.matome.soccer") {
                                    if (nextLine[13].contains("サッカー")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                    } else if (nextLine[13].contains("スポーツ")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                                    }
                                } else if (mContext.packageName == "net.cynerel.matome.baseball") {
                                    if (nextLine[13].contains("野球")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                    } else if (nextLine[13].contains("スポーツ")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                                    }
                                } else if (mContext.packageName == "net.cynerel.matome.body") {
                                    if (nextLine[13].contains("筋トレ")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                    } else if (nextLine[13].contains("スポーツ")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                                    }
                                } else {
                                    // Default package: rows without "xxx" are inserted normally
                                    // and rows with only "xxx" are inserted with an extra 0. Rows
                                    // with "xxxxx" are deleted only in "both" mode and are
                                    // otherwise left alone.
                                    if (!nextLine[13].contains("xxx")) {
                                        mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "")
                                    } else {
                                        if (nextLine[13].contains("xxxxx")) {
                                            if (mDelete != null && mDelete == "both") {
                                                mSiteDB.delete(nextLine[0])
                                            }
                                        } else {
                                            mSiteDB.insert(nextLine[2], nextLine[1], nextLine[0], nextLine[10], "", 0)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("GetCsvCoroutine", "Error processing CSV row: ${e.message}")
                            }
                        } else {
                            // This is the only branch that logs short rows; the delete and check
                            // loops skip them without a log entry.
                            Log.w("GetCsvCoroutine", "Invalid CSV row with insufficient columns: ${nextLine.size}")
                        }
                        nextLine = reader.readNext()
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                Log.e("GetCsvCoroutine", "UnsupportedEncodingException: ${e.message}")
                mToastMessage = "CSVファイルの文字エンコーディングエラー"
                e.printStackTrace()
            } catch (e: IOException) {
                Log.e("GetCsvCoroutine", "IOException: ${e.message}")
                mToastMessage = "CSVファイルの読み込みエラー"
                e.printStackTrace()
            } catch (e: Exception) {
                Log.e("GetCsvCoroutine", "Unexpected error: ${e.message}")
                mToastMessage = "CSVファイルの処理中にエラーが発生しました"
                e.printStackTrace()
            }
        }

        // Closed here because SitesDB is created per instance. No further database calls follow in
        // this coroutine.
        mSiteDB.close()
        null // doInBackgroundの戻り値に相当
    }
    
    /**
     * 実行後処理 (UI Thread)
     */
    private fun onPostExecute() {
        // With mIsShow false the work still happens but nothing is shown. When the context is
        // MainActivity, its reload is called before the toast appears.
        if (mIsShow) {
            if (mContext is MainActivity) {
                mContext.reload()
            }
            Toast.makeText(mContext, mToastMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
