/*
 * Finds cover art and a release year for an artist–title pair, and downloads the chosen image. It
 * searches iTunes first and falls back to Deezer only when iTunes yields no accepted match. Each
 * search sends the normalized "artist title" query. It scores every returned track by averaging
 * the artist and title similarities, and accepts the top score only if it reaches 0.62. All
 * network access goes through httpBytes, which caps the response size and returns null on any
 * failure.
 */
package org.bradelio.tarv.record

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "TARV/CoverArt"
private const val UA = "TARV-Radio/1.0"

/** Подбор обложки и года по паре (исполнитель — название) через публичные каталоги
 * iTunes и Deezer и скачивание найденной картинки. */
object CoverArt {
    /**
     * year is filled only by the iTunes path; source records which catalogue produced the match.
     */
    data class Match(val coverUrl: String?, val year: String?, val source: String)

    /** Лучшее совпадение в iTunes, иначе в Deezer. null — не подтвердилось. */
    fun lookup(artist: String, title: String): Match? =
        itunes(artist, title) ?: deezer(artist, title)

    private fun itunes(artist: String, title: String): Match? {
        val url = "https://itunes.apple.com/search?media=music&entity=song&limit=6&term=" +
            URLEncoder.encode(norm("$artist $title"), "UTF-8")
        val results = httpJson(url)?.optJSONArray("results") ?: return null
        var best: Match? = null
        var bestScore = -1.0
        for (i in 0 until results.length()) {
            val t = results.optJSONObject(i) ?: continue
            // Each sim is in 0..1, so the average is too.
            val score = (sim(artist, t.optString("artistName")) + sim(title, t.optString("trackName"))) / 2
            // A strictly higher score is required, so on ties the earliest result is kept.
            if (score <= bestScore) continue
            // iTunes отдаёт ссылку на 100x100 — просим ту же обложку в 600x600
            val cover = t.optString("artworkUrl100", "").ifEmpty { null }
                ?.replace(Regex("""\d+x\d+bb\."""), "600x600bb.")
            // Keeps the first four characters of releaseDate; a missing date gives null.
            val year = t.optString("releaseDate", "").take(4).ifEmpty { null }
            bestScore = score
            best = Match(cover, year, "itunes")
        }
        /**
         * Example: artist similarity 0.8 and title similarity 0.5 average to 0.65, which is
         * accepted.
         */
        return if (bestScore >= 0.62) best else null
    }

    private fun deezer(artist: String, title: String): Match? {
        val url = "https://api.deezer.com/search?limit=6&q=" +
            URLEncoder.encode(norm("$artist $title"), "UTF-8")
        val data = httpJson(url)?.optJSONArray("data") ?: return null
        var best: Match? = null
        var bestScore = -1.0
        for (i in 0 until data.length()) {
            val t = data.optJSONObject(i) ?: continue
            val score = (sim(artist, t.optJSONObject("artist")?.optString("name") ?: "") +
                sim(title, t.optString("title"))) / 2
            if (score <= bestScore) continue
            val album = t.optJSONObject("album")
            // Prefers cover_xl and falls back to cover_big; empty strings count as absent.
            val cover = album?.optString("cover_xl")?.ifEmpty { null }
                ?: album?.optString("cover_big")?.ifEmpty { null }
            bestScore = score
            best = Match(cover, null, "deezer")
        }
        return if (bestScore >= 0.62) best else null
    }

    /** Скачать обложку. Ответ обязан быть картинкой (JPEG или PNG), иначе null. */
    fun download(url: String): ByteArray? {
        // Responses over 8 MiB come back truncated; a truncated image still passes isImage.
        val bytes = httpBytes(url, 8 * 1024 * 1024) ?: return null
        return bytes.takeIf { isImage(it) }
    }

    fun isImage(b: ByteArray): Boolean =
        (b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte()) ||
        (b.size >= 4 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() &&
            b[2] == 0x4E.toByte() && b[3] == 0x47.toByte())

    /**
     * Matches whole words only, with an optional trailing dot.
     */
    private val NOISE = Regex("""\b(feat|ft|featuring|prod|remix|edit|mix|original|radio)\.?\b""")

    /**
     * Example: "Song (Radio Edit) feat. X" becomes "song x".
     */
    private fun norm(s: String): String = s.lowercase()
        .replace(Regex("""\(.*?\)|\[.*?\]"""), " ")
        .replace(NOISE, " ")
        .replace(Regex("[^0-9a-zа-яё]+"), " ")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Computes 2·LCS/(|x|+|y|) on normalized strings. For example, "abc" vs "abd" gives LCS 2 and
     * 4/6 ≈ 0.67.
     */
    private fun sim(a: String, b: String): Double {
        val x = norm(a); val y = norm(b)
        if (x.isEmpty() && y.isEmpty()) return 1.0
        if (x.isEmpty() || y.isEmpty()) return 0.0
        return 2.0 * lcs(x, y) / (x.length + y.length)
    }

    /**
     * Single-row DP, where prev carries the diagonal cell from the previous row, so memory grows
     * only with b's length.
     */
    private fun lcs(a: String, b: String): Int {
        val dp = IntArray(b.length + 1)
        for (i in 1..a.length) {
            var prev = 0
            for (j in 1..b.length) {
                val tmp = dp[j]
                dp[j] = if (a[i - 1] == b[j - 1]) prev + 1 else maxOf(dp[j], dp[j - 1])
                prev = tmp
            }
        }
        return dp[b.length]
    }

    private fun httpJson(urlStr: String): JSONObject? {
        // JSON longer than 1 MiB is truncated, fails to parse, and yields null.
        val bytes = httpBytes(urlStr, 1024 * 1024) ?: return null
        return try { JSONObject(String(bytes, Charsets.UTF_8)) }
        catch (e: Exception) { Log.w(TAG, "json: ${e.message}"); null }
    }

    /** GET с лимитом размера ответа: сверх лимита не читаем, отдаём прочитанное.
     * null при ошибке (таймаут, исключение, HTTP-код вне 2xx). */
    private fun httpBytes(urlStr: String, limit: Int): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", UA)
                // Timeouts are in milliseconds.
                connectTimeout = 12_000; readTimeout = 20_000
                instanceFollowRedirects = true
            }
            // The early return still runs finally, so the connection is disconnected.
            if (conn.responseCode !in 200..299) return null
            val out = ByteArrayOutputStream()
            conn.inputStream.use { s ->
                val buf = ByteArray(65536); var n: Int
                var total = 0
                while (s.read(buf).also { n = it } >= 0) {
                    total += n
                    // The chunk that crosses the limit is discarded, so the result never exceeds
                    // limit bytes.
                    if (total > limit) break
                    out.write(buf, 0, n)
                }
            }
            out.toByteArray()
        } catch (e: Exception) { Log.w(TAG, "http: ${e.message}"); null }
        finally { conn?.disconnect() }
    }
}
