/*
 * Fetches a URL with HttpURLConnection, either as raw bytes or as UTF-8 text. IOExceptions never
 * reach the caller: getByteArrayFromURL logs them and returns null, and request() turns that null
 * into an empty string.
 */
package net.cynerel.base

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP GET
 */
object MyRequest {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private const val TIMEOUT = 15000

    /**
     * 本文を文字列で返す。取得に失敗したときは空文字を返す
     */
    fun request(url: String, context: Context): String {
        val bytes = getByteArrayFromURL(url, context) ?: return ""
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * 本文をバイト配列で返す。取得に失敗したとき (接続エラー、200以外の応答) は null
     */
    fun getByteArrayFromURL(url: String, context: Context): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            // Reading responseCode sends the request, so connection failures show up here as
            // IOException.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("MyRequest", "HTTP ${connection.responseCode}: $url")
                null
            } else {
                connection.inputStream.use { it.readBytes() }
            }
        } catch (e: IOException) {
            Log.e("MyRequest", "${e.message}: $url")
            null
        } finally {
            // disconnect runs on every path, after the body has been read or the failure has been
            // logged.
            connection?.disconnect()
        }
    }
}
