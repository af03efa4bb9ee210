package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the textbook platform's servers, which can't be reached here: HTTPS on
 * 127.0.0.1:443, where stubs/hosts points the platform's host names. It serves, built from the
 * books in stubs/catalog.json:
 *  - the catalog entry `…/tch_material/version/data_version.json`: `{"urls": …}` naming the shards;
 *  - each shard `…/tch_material/part_NNN.json`: a JSON array of its books in the platform's layout;
 *  - page images `…/assets/<id>.t/zh-CN/<ticket>/transcode/image/N.jpg` for N = 1 to the book's page
 *    count, each a JPEG drawn with its page number, and 404 past it or for a page listed missing.
 * Anything else is 404. Its certificate is made by stubs/make-keystore.sh.
 */
class StubServer : AutoCloseable {
    /** Host and path of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val books = JSONArray(File(CATALOG).readText()).let { array -> List(array.length()) { array.getJSONObject(it) } }
    private lateinit var server: HttpsServer
    private lateinit var pool: ExecutorService

    fun start(): StubServer {
        val password = PASSWORD.toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(KEYSTORE).inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
        // Robolectric puts Conscrypt first among the JVM's providers, and the JDK's own TLS then
        // fails its first handshake, so the server uses Conscrypt too when it is there.
        val provider = if (Security.getProvider("Conscrypt") != null) "Conscrypt" else "SunJSSE"
        val tls = SSLContext.getInstance("TLS", provider).apply { init(kmf.keyManagers, null, null) }
        pool = Executors.newCachedThreadPool()
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        return this
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = exchange.requestURI.path
        requests += exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':') + path
        val page = PAGE.find(path)
        val (type, body) = when {
            path.endsWith("/tch_material/version/data_version.json") -> "application/json" to entry()
            path.contains("/tch_material/part_") -> "application/json" to shard(path.substringAfterLast('/').removeSuffix(".json"))
            page != null -> "image/jpeg" to page(page.groupValues[1], page.groupValues[2].toInt())
            else -> null to null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun entry(): ByteArray =
        JSONObject().put("urls", books.map { it.getString("shard") }.distinct().joinToString(",") { "$SHARD_BASE/$it.json" })
            .toString().toByteArray()

    private fun shard(name: String): ByteArray? {
        val inShard = books.filter { it.getString("shard") == name }.ifEmpty { return null }
        return JSONArray(inShard.map { book ->
            JSONObject()
                .put("id", book.getString("id"))
                .put("title", book.getString("title"))
                .put("custom_properties", JSONObject()
                    .put("preview", JSONObject().put("Slide1", "${imageBase(book)}/1.jpg"))
                    .put("size", book.getLong("size")))
                .put("provider_list", JSONArray().put(JSONObject().put("name", book.getString("publisher"))))
                .put("update_time", book.getString("update_time"))
        }).toString().toByteArray()
    }

    private fun page(id: String, number: Int): ByteArray? {
        val book = books.firstOrNull { it.getString("id") == id } ?: return null
        val missing = book.optJSONArray("missing")?.let { array -> List(array.length()) { array.getInt(it) } }.orEmpty()
        if (number !in 1..book.getInt("pages") || number in missing) return null
        // Each page gets its own background shade, number and row of marks, so pages tell apart.
        val image = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor(number * 0.13f, 0.25f, 0.95f)
        graphics.fillRect(0, 0, 300, 400)
        graphics.color = Color(0x33, 0x55, 0x99)
        repeat(number) { graphics.fillRect(20 + it * 26, 340, 18, 30) }
        runCatching {
            graphics.font = Font(Font.SANS_SERIF, Font.BOLD, 120)
            graphics.drawString(number.toString(), 110, 220)
        }
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    companion object {
        private const val CATALOG = "stubs/catalog.json"
        private const val SHARD_BASE = "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material"
        private val PAGE = Regex("""/assets/([^/]+)\.t/zh-CN/\d+/transcode/image/(\d+)\.jpg$""")
        private val PASSWORD: String = System.getProperty("javax.net.ssl.trustStorePassword")
        private val KEYSTORE: String = System.getProperty("javax.net.ssl.trustStore")

        /** The base of a book's page images, as its preview URL gives it. */
        fun imageBase(book: JSONObject) =
            "https://r1-ndr.ykt.cbern.com.cn/edu_product/esp/assets/${book.getString("id")}.t/zh-CN/${book.getString("ticket")}/transcode/image"
    }
}
