/*
 * Downloads an image from a URL, saves it as a PNG to shared storage, and reports the outcome with
 * a toast and, where allowed, a notification that opens the image. execute launches on the main
 * thread. Below Android 10 it first checks storage write permission; otherwise it runs the
 * download and save on the IO dispatcher and then reports through onPostExecute. Saving overwrites
 * mUri when the caller gives one. Otherwise it creates a MediaStore entry under Pictures on
 * Android 10+, or a MediaStore-registered file in the public Pictures folder on earlier versions.
 * mUri is shared state: saveImage replaces it with the new entry and onPostExecute reads it for
 * the view intent, so the save must finish before the report.
 */
package net.cynerel.base.services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlin.coroutines.CoroutineContext

/**
 * 画像保存の非同期処理クラス (コルーチン版)
 */
class SaveImgFileCoroutine(
    private val mContext: ComponentActivity,
    private val mUrl: String,
    private var mUri: Uri?
) : CoroutineScope {

    /**
     * Parent of every coroutine that execute launches; cancel cancels it, and a cancelled Job
     * stays cancelled, so any later execute call starts a coroutine that is cancelled at once.
     */
    private var job: Job = Job()
    private var filePath: String? = null

    /**
     * Main dispatcher plus job: the launch body runs on the main thread, where toasts and
     * notifications are shown, and only doInBackground moves to IO.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        job.cancel()
    }

    /**
     * Returns the launched Job. Below Android 10 without WRITE_EXTERNAL_STORAGE it only asks for
     * the permission and ends; otherwise the download and save run off the main thread and the
     * result is reported back on it.
     */
    fun execute() = launch {
        onPreExecute()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
            Log.d("SaveImgFile", "Requesting storage permission")
            requestStoragePermission()
            // The answer reaches onRequestPermissionsResult, which saves on a grant and tells of a
            // denial.
            return@launch
        }
        val result = doInBackground()
        onPostExecute(result)
    }

    private suspend fun doInBackground(): Boolean = withContext(Dispatchers.IO) {
        // This timestamp becomes the display name or file name, so two saves within the same
        // second get the same name; kk is the 1 to 24 hour field.
        val date = DateFormat.format("yyyy-MM-dd_kk-mm-ss", Calendar.getInstance()).toString()
        // A failed download yields null, and the save stops before any file or entry is made.
        val bmp = getBitmapFromURL(mUrl) ?: return@withContext false
        // The try is the block's value, so saveImage's Boolean is returned as is, and its
        // IOExceptions, including wrapped security and other failures, become false instead of
        // propagating.
        try {
            saveImage(bmp, date)
        } catch (e: IOException) {
            Log.e("SaveImgFile", "IOException: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 1001 matches the request code used by requestStoragePermission; results for other codes
        // are ignored.
        if (requestCode == 1001) {
            // A single denial stops the retry. With an empty grantResults the loop finds no
            // denial, so execute runs again and rechecks the permission.
            for (i in grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    Log.d("SaveImgFile", "Permissions denied")
                    Toast.makeText(mContext, "ストレージ権限が拒否されました。設定で権限を許可してください。", Toast.LENGTH_LONG).show()
                    return
                }
            }
            Log.d("SaveImgFile", "All permissions granted, retrying image save")
            // Starts a new coroutine on the same job, which repeats the permission check before
            // saving.
            execute()
        }
    }

    private fun onPostExecute(result: Boolean) {
        if (result) {
            Toast.makeText(mContext, mContext.getString(R.string.saved), Toast.LENGTH_LONG).show()
            // On Android 13+ without POST_NOTIFICATIONS the toast is the only report; no
            // notification is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }
            val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val title = mContext.getString(R.string.app_name)
            val notification: Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = mUri
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                }
                val contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                // The app name is passed as the channel id, so every save reuses one channel.
                notification = notification(title, notificationManager, contentIntent)
            } else {
                val intent = Intent().apply {
                    action = Intent.ACTION_VIEW
                    // mUri is the caller's URI or the file branch's MediaStore entry.
                    setDataAndType(mUri, "image/png")
                    putExtra(Intent.EXTRA_STREAM, mUri)
                }
                val contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                // Android 8 and 9 post a notification only through a channel.
                notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification(title, notificationManager, contentIntent)
                } else {
                    notification(contentIntent)
                }
            }
            // The fixed id 1 makes each save's notification replace the previous one rather than
            // stack.
            notificationManager.notify(1, notification)
        } else {
            // Reached when the download or decoding gave no bitmap, no output stream opened,
            // compression failed, or a save error was turned into false.
            Toast.makeText(mContext, mContext.getString(R.string.failed_to_save), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Picks the output target from mUri and the API level, writes bmp as PNG and returns whether
     * compression succeeded; a null stream or null bmp gives false. Every exception leaves as
     * IOException, so doInBackground needs only one catch.
     */
    private fun saveImage(bmp: Bitmap?, date: String): Boolean {
        try {
            val stream: OutputStream? = when {
                // A caller-supplied URI is written in place, replacing its contents; mUri stays as
                // given.
                mUri != null -> {
                    // 上書き保存
                    mContext.contentResolver.openOutputStream(mUri!!)
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    // 新規作成 (Android 10+)
                    val cr = mContext.contentResolver
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, date)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + mContext.getString(R.string.share_tag))
                    }
                    // mUri now points at the new entry, which onPostExecute opens; a later save
                    // with this object overwrites that entry instead of creating another. The
                    // IOException thrown on a null insert is caught by the generic handler below
                    // and rethrown with the Failed to save image prefix.
                    mUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        ?: throw IOException("Failed to create media file")
                    cr.openOutputStream(mUri!!)
                }
                else -> {
                    // 新規作成 (Android 9以下)
                    val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + mContext.getString(R.string.share_tag)
                    val startDir = File(path)
                    // mkdirs creates the share_tag folder and any missing parents; its result is
                    // not checked, so a failure surfaces when FileOutputStream opens the file.
                    if (!startDir.exists()) {
                        startDir.mkdirs()
                    }
                    val file = File(path, "$date.png")
                    filePath = file.path
                    val fos = FileOutputStream(file)
                    // The file is registered in MediaStore by its absolute path before any bytes
                    // are written; a null insert result leaves mUri null.
                    mUri = registAndroidDB(file.path)
                    fos
                }
            }

            var success = false
            stream?.use {
                // PNG is lossless, so the quality of 100 has no effect; compress returning false
                // leaves success false.
                if (bmp != null && bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                    success = true
                }
            }
            stream?.flush()
            stream?.close()
            return success
        } catch (e: SecurityException) {
            // SecurityException is matched before the generic Exception, so permission failures
            // get their own message.
            Log.e("SaveImgFile", "SecurityException: ${e.message}")
            throw IOException("Permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.e("SaveImgFile", "Exception: ${e.message}")
            throw IOException("Failed to save image: ${e.message}")
        }
    }

    /**
     * BitmapFactory yields null for data it cannot decode, and any IOException, including a
     * malformed URL, also yields null; doInBackground treats both as a failed save.
     */
    private fun getBitmapFromURL(src: String): Bitmap? {
        return try {
            val url = URL(src)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // use closes the input stream before also disconnects the connection.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the text after the last dot: photo.tar.png gives png, and a name without a dot or a
     * null name gives null.
     */
    fun getSuffix(fileName: String?): String? {
        if (fileName == null) return null
        val point = fileName.lastIndexOf(".")
        if (point != -1) {
            return fileName.substring(point + 1)
        }
        return null
    }

    /**
     * Replaces only the last occurrence: for a.png.png, .png and .jpg, pos is 5, start is a.png,
     * end is empty, and the result is a.png.jpg; with no match the input comes back unchanged.
     */
    fun replaceLast(string: String, toReplace: String, replacement: String): String {
        var result = string
        val pos = result.lastIndexOf(toReplace)
        if (pos > -1) {
            val start = result.substring(0, pos)
            val end = result.substring(pos + toReplace.length, result.length)
            result = start + replacement + end
        }
        return result
    }

    /**
     * Reached only from branches gated to Android 8 or later, which NotificationChannel needs.
     * Creating a channel whose id already exists adds no second channel, so each save reuses it.
     */
    private fun notification(channelId: String, notificationManager: NotificationManager, contentIntent: PendingIntent): Notification {
        val channel = NotificationChannel(channelId, "画像保存したときの通知", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "画像保存したときの通知"
        }
        notificationManager.createNotificationChannel(channel)
        return NotificationCompat.Builder(mContext, channelId).apply {
            setContentTitle(mContext.getString(R.string.download_complete))
            setContentText(mContext.getString(R.string.tap_to_display))
            setSmallIcon(R.drawable.ic_file_download)
            setAutoCancel(true)
            setContentIntent(contentIntent)
        }.build()
    }

    /**
     * Builder without a channel, reached only below Android 8, where setPriority sets the
     * notification's importance.
     */
    private fun notification(contentIntent: PendingIntent): Notification {
        return Notification.Builder(mContext).apply {
            setContentTitle(mContext.getString(R.string.download_complete))
            setContentText(mContext.getString(R.string.tap_to_display))
            setSmallIcon(R.drawable.ic_file_download)
            setPriority(Notification.PRIORITY_DEFAULT)
            setAutoCancel(true)
            setContentIntent(contentIntent)
        }.build()
    }

    /**
     * DATA holds the absolute path, tying the entry to the file written on Android 9 and below;
     * the returned URI, or null on failure, becomes mUri.
     */
    private fun registAndroidDB(path: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.DATA, path)
        }
        return mContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    private fun onPreExecute() {
    }

    private fun hasStoragePermission(): Boolean {
        // Android 10+ writes through MediaStore under Pictures, so no storage permission is
        // checked there.
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            true
        } else {
            ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
        Log.d("SaveImgFile", "Storage permission check: $hasPermission (API ${Build.VERSION.SDK_INT})")
        return hasPermission
    }

    /**
     * On Android 10+ the array is empty, the loop is skipped and only the already-granted line is
     * logged. Below that, an ungranted permission opens the system dialog with code 1001, and the
     * answer arrives later through the activity's callback.
     */
    fun requestStoragePermission() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) emptyArray() else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mContext, permissions, 1001)
                Log.d("SaveImgFile", "Requested permissions: ${permissions.joinToString()}")
                return
            }
        }
        Log.d("SaveImgFile", "All required permissions already granted")
    }
}
