package org.bradelio.tarv.record

import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.bradelio.tarv.IcyTestServer
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.stubs.TarvHost
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saving a liked recording as the app does, checked with ffprobe/ffmpeg on what the provider holds. */
@RunWith(RobolectricTestRunner::class)
class FinalizerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = TarvHost.app
    private val media = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    @Before fun host() { TarvHost.install() }

    @Test(timeout = 120_000) fun mp3IsSavedWithTagAndCover() {
        // A stream capture: no ID3 tag, no Xing header of its own.
        val raw = ff("raw.mp3", "-f", "lavfi", "-i", "sine=f=440:d=15", "-c:a", "libmp3lame", "-b:a", "128k",
            "-id3v2_version", "0", "-write_xing", "0")
        assertTrue(Finalizer(app).finalize(raw, "Northern Static - Glass Eye", "Radio Nord", "mp3"))
        assertFalse(raw.exists())
        val out = saved("Music/TARV/Radio Nord/", "Northern Static - Glass Eye.mp3")
        checkTagged(out, "Northern Static", "Glass Eye", "Radio Nord", "2016", "teal.png", 15.0)
    }

    @Test(timeout = 120_000) fun aacWithTornEndsIsRemuxedToTaggedM4a() {
        val adts = ff("s.aac", "-f", "lavfi", "-i", "sine=f=440:d=20", "-c:a", "aac", "-b:a", "128k", "-f", "adts").readBytes()
        val whole = payloads(adts).size - 2   // the first and last frame get torn
        val raw = tmp.newFile("raw.aac").apply { writeBytes(adts.copyOfRange(5, adts.size - 5)) }
        // Tags and names are ASCII-folded (Cyrillic becomes '?'); the cover lookup uses the raw names.
        assertTrue(Finalizer(app).finalize(raw, "Сёстры Ветра — Северный свет", "Radio Élan", "aac"))
        assertFalse(raw.exists())
        val out = saved("Music/TARV/Radio Elan/", "?????? ????? - ???????? ????.m4a")
        checkTagged(out, "?????? ?????", "???????? ????", "Radio Elan", "2020", "amber.jpg", whole * 1024 / 44100.0)
        assertEquals("", String(run("ffmpeg", "-v", "error", "-i", out.path, "-f", "null", "-")))
    }

    @Test(timeout = 120_000) fun recordingsItCannotSaveAreDropped() {
        val good = "Nobody Known - Nothing Here"
        for ((size, title, ext) in listOf(
            Triple(204_799, good, "mp3"),          // under the 200 KiB minimum
            Triple(204_800, "Radio Nord", "mp3"),  // not "Artist - Title"
            Triple(204_800, good, "aac"),          // 0xFF bytes but no ADTS frame: the remux fails after the insert
        )) {
            val raw = tmp.newFile().apply { writeBytes(ByteArray(size) { -1 }) }
            assertFalse(title, Finalizer(app).finalize(raw, title, "Radio Nord", ext))
            assertFalse(raw.exists())
            app.contentResolver.query(media, null, null, null, null)!!.use { assertEquals(0, it.count) }
            assertEquals(emptyList<File>(), File(app.cacheDir, "media-store").walk().filter { it.isFile }.toList())
        }
    }

    @Test(timeout = 60_000) fun remuxerSkipsJunkAndTornTailAndPointsStcoAtTheFirstFrame() {
        val adts = ff("s.aac", "-f", "lavfi", "-i", "sine=f=440:d=3", "-c:a", "aac", "-f", "adts").readBytes()
        // Leading junk: the start of a frame cut short; the tail loses 3 bytes of its last frame.
        val raw = tmp.newFile().apply { writeBytes(adts.copyOfRange(0, 20) + adts.copyOfRange(0, adts.size - 3)) }
        val m4a = tmp.newFile("out.m4a")
        assertTrue(AacRemuxer.remux(raw, m4a))
        val out = m4a.readBytes()
        val stco = (0 until out.size - 4).first { String(out, it, 4, Charsets.ISO_8859_1) == "stco" }
        val first = ByteBuffer.wrap(out).getInt(stco + 12)
        val kept = payloads(adts).dropLast(1)
        assertArrayEquals(kept.reduce { a, b -> a + b }, out.copyOfRange(first, out.size))
    }

    @Test(timeout = 60_000) fun aLikedTrackSavingWhileTheNextRipperStartsIsKept() {
        val saves = CopyOnWriteArrayList<Runnable>() // a save held here, as during a slow cover lookup
        val scope = CoroutineScope(Executor { saves += it }.asCoroutineDispatcher())
        // The station's own name follows the track, so no next recording is opened.
        IcyTestServer(8192, listOf("Ondine Vale - Copper Skies", "Likes FM")).use { srv ->
            val station = RadioStation("Likes FM", srv.url, "mp3")
            val first = Ripper(app, station, scope, Finalizer(app)).apply { like("Ondine Vale - Copper Skies") }
            val reader = thread { first.run() }
            srv.open = 1
            while (saves.isEmpty()) Thread.sleep(10)
            first.requestStop()
            // The station is tuned again: the next Ripper clears what it takes for an earlier run's leftovers.
            Ripper(app, station, scope, Finalizer(app)).apply { requestStop(); run() }
            saves.forEach { it.run() }
            saved("Music/TARV/Likes FM/", "Ondine Vale - Copper Skies.mp3")
            srv.close(); reader.join()
        }
    }

    /** The one published row: its place and name, and its content copied out for ffprobe. */
    private fun saved(dir: String, name: String): File {
        val cols = arrayOf(Media._ID, Media.RELATIVE_PATH, Media.DISPLAY_NAME)
        val id = app.contentResolver.query(media, cols, null, null, null)!!.use {
            assertEquals(1, it.count); it.moveToFirst()
            assertEquals(dir, it.getString(1)); assertEquals(name, it.getString(2))
            it.getLong(0)
        }
        val out = File(tmp.root, "saved." + name.substringAfterLast('.'))
        app.contentResolver.openInputStream(media.buildUpon().appendPath("$id").build())!!.use { s ->
            out.outputStream().use { s.copyTo(it) }
        }
        return out
    }

    private fun checkTagged(f: File, artist: String, title: String, album: String, year: String, cover: String, secs: Double) {
        val p = JSONObject(String(run("ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "json", f.path)))
        val tags = p.getJSONObject("format").getJSONObject("tags")
        for ((k, v) in listOf("artist" to artist, "title" to title, "album" to album, "genre" to "radio", "date" to year))
            assertEquals(k, v, tags.optString(k))
        assertEquals(secs, p.getJSONObject("format").getString("duration").toDouble(), 0.1)
        val pic = p.getJSONArray("streams").getJSONObject(1)
        assertEquals(1, pic.getJSONObject("disposition").getInt("attached_pic"))
        val art = run("ffmpeg", "-v", "error", "-i", f.path, "-map", "0:v", "-c", "copy", "-f", "image2pipe", "-")
        assertArrayEquals(File("stubs/covers/$cover").readBytes(), art)
    }

    /** Payloads of the ADTS frames of a clean stream (7-byte headers, as ffmpeg writes them). */
    private fun payloads(d: ByteArray): List<ByteArray> {
        val r = ArrayList<ByteArray>(); var i = 0
        while (i < d.size) {
            val len = ((d[i + 3].toInt() and 3) shl 11) or ((d[i + 4].toInt() and 0xFF) shl 3) or ((d[i + 5].toInt() and 0xFF) shr 5)
            r += d.copyOfRange(i + 7, i + len); i += len
        }
        return r
    }

    private fun ff(name: String, vararg args: String) =
        File(tmp.root, name).also { run("ffmpeg", "-v", "error", "-y", *args, it.path) }

    /** Output (stdout and stderr) of a command that must finish within a minute and succeed. */
    private fun run(vararg cmd: String): ByteArray {
        val log = tmp.newFile()
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).redirectOutput(log).start()
        if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); error("timed out: ${cmd.toList()}") }
        assertEquals(String(log.readBytes()), 0, p.exitValue())
        return log.readBytes()
    }
}
