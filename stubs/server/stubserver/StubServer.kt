// Stand-in for the app's servers (feeds.example, news-search.example; not available here). Serves
// the files of a data folder by path (the site list CSV, feeds, images) and answers
// /2ch/cron/find_android_news.php by filtering the items of the feeds that the site list names.
// HTTP on port 80 and, for the https search host, TLS on 443 with a self-signed key made at start.
// The host names point here through the JVM's jdk.net.hosts.file (stubs/hosts).
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

object StubServer {
    /** Items a page of find_android_news.php holds. */
    const val PAGE_SIZE = 10

    @Volatile
    var dataDir = File("stubs/data")
    private var started = false

    class Item(val fields: Map<String, String>, val siteUrl: String, val unixTime: Long)

    @JvmStatic
    fun main(args: Array<String>) {
        start(File(args.getOrElse(0) { "stubs/data" }))
        println("StubServer serving ${dataDir.absolutePath} on ports 80 and 443")
    }

    @Synchronized
    fun start(dir: File) {
        dataDir = dir
        if (started) return
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        http.createContext("/") { handle(it) }
        http.start()
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(selfSignedContext())
        https.createContext("/") { handle(it) }
        https.start()
        started = true
    }

    private fun selfSignedContext(): SSLContext {
        val store = File(System.getProperty("javax.net.ssl.trustStore") ?: File(System.getProperty("java.io.tmpdir"), "stub-server.p12").path)
        store.absoluteFile.parentFile.mkdirs()
        store.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=news-search.example", "-ext", "SAN=dns:news-search.example",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit"
        ).inheritIO().start().waitFor()
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(store).use { keyStore.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val file = File(dataDir, uri.path)
        val body = when {
            uri.path == "/2ch/cron/find_android_news.php" -> find(query(uri.rawQuery)).toString().toByteArray()
            file.isFile -> file.readBytes()
            else -> null
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun query(raw: String?): Map<String, String> {
        return (raw ?: "").split("&").filter { it.contains("=") }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }

    /**
     * type "3": the items of the site whose URL is &url=; type "31": titles holding the keyword
     * (sent encoded twice, so decoded once more here); any other type: every item. &date= keeps
     * the items older than that unix time. Newest first, one page; an undated item goes last, with
     * an empty date.
     */
    fun find(params: Map<String, String>): JSONArray {
        val type = params["type"] ?: ""
        val keyword = URLDecoder.decode(params["keyword"] ?: "", "UTF-8")
        val before = params["date"]?.toLongOrNull() ?: Long.MAX_VALUE
        val result = JSONArray()
        allItems().filter {
            when (type) {
                "3" -> it.siteUrl == params["url"]
                "31" -> it.fields["title"]?.contains(keyword) == true
                else -> true
            } && it.unixTime < before
        }.sortedByDescending { it.unixTime }.take(PAGE_SIZE).forEach { item ->
            val json = JSONObject()
            json.put("articleTitle", item.fields["title"])
            for (key in listOf("link", "origLink", "pubDate", "point")) {
                item.fields[key]?.let { json.put(key, it) }
            }
            json.put("blogTitle", item.fields["blogtitle"] ?: "")
            json.put("date", if (item.unixTime > 0) item.unixTime.toString() else "")
            result.put(json)
        }
        return result
    }

    /** The items of every feed that sites.csv names (rows not marked deleted). */
    fun allItems(): List<Item> {
        val csv = File(dataDir, "sites.csv")
        if (!csv.isFile) return emptyList()
        return csv.readLines().map { it.split(",") }.filter { it.size > 13 && !it[13].contains("xxxxx") }.flatMap { row ->
            val feed = File(dataDir, URI(row[0]).path)
            if (!feed.isFile) emptyList() else readFeed(feed).map { Item(it, row[1], unixTime(it["date"])) }
        }
    }

    private fun readFeed(feed: File): List<Map<String, String>> {
        if (feed.name.endsWith(".json")) {
            val items = JSONObject(feed.readText()).getJSONArray("item")
            return (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                item.keys().asSequence().associateWith { item.getString(it) }
            }
        }
        val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed).getElementsByTagName("item")
        return (0 until nodes.length).map { i ->
            val children = nodes.item(i).childNodes
            (0 until children.length).map { children.item(it) }.filterIsInstance<Element>()
                .associate { it.tagName to it.textContent.trim() }
        }
    }

    private fun unixTime(date: String?): Long {
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(date ?: "")!!.time / 1000
        } catch (e: Exception) {
            0
        }
    }
}
