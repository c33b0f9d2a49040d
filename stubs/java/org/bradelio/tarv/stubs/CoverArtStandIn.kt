// Stand-in for the iTunes and Deezer search APIs and their cover images, called by
// record/CoverArt.kt: one local HTTPS server answers both host names from stubs/covers/catalogue.tsv.
package org.bradelio.tarv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Runs one loopback HTTPS server that answers both search hosts and tells them apart by the Host
 * header. For /search, it returns JSON built from the catalogue rows of that source, keeping only
 * rows that hold at least two thirds of the term's distinct tokens. Any size in an /art path
 * serves the same file, with no resizing. The iTunes releaseDate is always January 1 of the row's
 * year. start must run before any request: it loads the catalogue and key once per JVM, and a
 * system property marks it running for every Robolectric sandbox.
 */
object CoverArtStandIn {
    const val ITUNES = "itunes.apple.com"
    const val DEEZER = "api.deezer.com"

    /** A catalogue row: [source] is "itunes" or "deezer", [image] a file beside the catalogue. */
    private class Entry(val source: String, val artist: String, val title: String, val year: String, val image: String) {
        val tokens = tokens("$artist $title")
    }

    private val ART = Regex("""/art/([A-Za-z0-9_-]+)/\d+x\d+(?:bb)?\.(jpg|png)""")
    private var server: HttpsServer? = null
    private lateinit var dir: File
    private var catalogue = emptyList<Entry>()

    /** Robolectric loads this object once per sandbox, so "running" is marked JVM-wide too. */
    private fun mark(port: Int) = "org.bradelio.tarv.stubs.CoverArtStandIn.$port"

    /** Starts serving on 127.0.0.1:[port] unless already running in this JVM; [keyStore] is a PKCS12 store. */
    @Synchronized
    fun start(keyStore: File, password: String, port: Int = 443, covers: File = File("stubs/covers")) {
        if (server != null || System.getProperty(mark(port)) != null) return
        dir = covers
        catalogue = File(covers, "catalogue.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split('\t').let { Entry(it[0], it[1], it[2], it[3], it[4]) } }
        val pass = password.toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "cover-art-stand-in").apply { isDaemon = true } }
            createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
            start()
        }
        System.setProperty(mark(port), "running")
    }

    /** Stops the server this copy started. */
    @Synchronized
    fun stop() {
        server?.let { it.stop(0); System.clearProperty(mark(it.address.port)) }
        server = null
    }

    private fun answer(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val art = ART.matchEntire(path)?.let { File(dir, "${it.groupValues[1]}.${it.groupValues[2]}") }
        when {
            host != ITUNES && host != DEEZER -> send(ex, 404, "text/plain", "unknown host")
            path == "/search" && host == ITUNES -> send(ex, 200, JSON, itunes(find("itunes", q["term"], limit)))
            path == "/search" -> send(ex, 200, JSON, deezer(find("deezer", q["q"], limit)))
            art != null && art.isFile -> send(ex, 200, "image/" + art.extension.replace("jpg", "jpeg"), art.readBytes())
            else -> send(ex, 404, "text/plain", "not found")
        }
    }

    private const val JSON = "application/json; charset=utf-8"

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun tokens(s: String) = s.lowercase().split(Regex("""[^\p{L}\p{Nd}]+""")).filter { it.isNotEmpty() }

    /** Rows of [source] holding at least 2/3 of the term's tokens: most hits first, then fewest extra tokens. */
    private fun find(source: String, term: String?, limit: Int): List<Entry> {
        val want = tokens(term.orEmpty()).distinct()
        return catalogue.filter { it.source == source }
            .map { e -> e to want.count { it in e.tokens } }
            .filter { (_, hits) -> hits > 0 && hits * 3 >= want.size * 2 }
            .sortedWith(compareByDescending<Pair<Entry, Int>> { it.second }.thenBy { it.first.tokens.size })
            .take(limit).map { it.first }
    }

    private fun itunes(found: List<Entry>) =
        found.joinToString(",", "{\"resultCount\":${found.size},\"results\":[", "]}") {
            "{\"wrapperType\":\"track\",\"kind\":\"song\",\"artistName\":${str(it.artist)}," +
                "\"trackName\":${str(it.title)},\"artworkUrl100\":${str(artUrl(ITUNES, it, "100x100bb"))}," +
                "\"releaseDate\":${str(it.year + "-01-01T12:00:00Z")}}"
        }

    private fun deezer(found: List<Entry>) =
        found.joinToString(",", "{\"data\":[", "],\"total\":${found.size}}") {
            "{\"title\":${str(it.title)},\"artist\":{\"name\":${str(it.artist)}}," +
                "\"album\":{\"cover_big\":${str(artUrl(DEEZER, it, "500x500"))}," +
                "\"cover_xl\":${str(artUrl(DEEZER, it, "1000x1000"))}}}"
        }

    /** Any size of /art/<name>/<size>.<ext> serves the file <name>.<ext>. */
    private fun artUrl(host: String, e: Entry, size: String) =
        "https://$host/art/${e.image.substringBeforeLast('.')}/$size.${e.image.substringAfterLast('.')}"

    private fun str(s: String) = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
