/*
 * Drives playback through PlaybackConnection against the test ICY server and against WAV rows
 * inserted into MediaStore. It checks the live recorder's state, the overlay, saved likes, and the
 * samples that reach Viz's PCM ring. Each test installs a fresh host and connects in @Before.
 * @After stops playback, waits until LiveRecorder has no station, releases the connection and
 * closes the server. All waiting is polling: until runs main-looper tasks 20 ms at a time, so
 * service callbacks proceed, and fails after 20 s with the recorder and overlay state.
 */
package org.bradelio.tarv.playback

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.bradelio.tarv.IcyTestServer
import org.bradelio.tarv.index.MediaStoreIndexer
import org.bradelio.tarv.stubs.TarvHost
import org.bradelio.tarv.ui.OverlayMode
import org.bradelio.tarv.ui.OverlayState
import org.bradelio.tarv.ui.UserStations
import org.bradelio.tarv.viz.Viz
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playback as MainActivity joins it: a PlaybackConnection to the bound PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * The getter reads TarvHost.app on each use, so it picks up the host installed for this test.
     */
    private val app get() = TarvHost.app
    private lateinit var conn: PlaybackConnection
    private var server: IcyTestServer? = null

    /**
     * The host must be installed before UserStations and the connection use the app.
     */
    @Before fun join() {
        TarvHost.install()
        UserStations.init(app)
        // Commands given before the controller connects wait for it, as the screen's do.
        conn = PlaybackConnection(app).also { it.connect() }
    }

    @After fun leave() {
        // Guards against a @Before that failed before conn was assigned.
        if (::conn.isInitialized) {
            conn.stop() // the item goes, so the service stops the live recorder: no ripper outlives its test
            until("the recorder to stop") { LiveRecorder.state.value.station == null }
            conn.release()
        }
        server?.close()
    }

    @Test fun tunedStationShowsItsTitles() {
        // The server sends T1 at once and holds T2 until open reaches 1. The overlay shows the
        // title split into artist and title.
        val srv = tune("Harbour Wave", IcyTestServer(8192, listOf(T1, T2)))
        until("the first title") { overlay() == listOf(OverlayMode.LIVE, "Harbour Wave", "Ondine Vale", "Copper Skies") }
        conn.recorder.value.run { assertEquals(listOf("Harbour Wave", T1, true), listOf(station, nowTitle, recording)) }
        srv.open = 1
        until("the second title") { overlay() == listOf(OverlayMode.LIVE, "Harbour Wave", "Northern Static", "Glass Harbour") }
        assertEquals(T2, conn.recorder.value.nowTitle)
        // For a station, the current id is the stream URL.
        assertEquals(srv.url, conn.currentId.value)
    }

    @Test fun likedTitleIsSavedWhenTheTitleChanges() {
        val before = conn.recorder.value.saved
        val srv = tune("Likes FM", IcyTestServer(8192, listOf(T1, T2)))
        until("the first title") { conn.recorder.value.nowTitle == T1 }
        // The like applies to T1. It is saved only once T1 ends, that is, once open = 1 lets T2
        // start.
        conn.like()
        srv.open = 1
        until("the liked title to be saved") { conn.recorder.value.saved != before }
        assertEquals(before + 1, conn.recorder.value.saved)
        val collection = MediaStore.Audio.Media.getContentUri("external")
        val rows = app.contentResolver.query(collection, arrayOf(Media._ID, Media.RELATIVE_PATH, Media.DISPLAY_NAME),
            "${Media.RELATIVE_PATH} LIKE ?", arrayOf("Music/TARV/%"), null)!!.use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getLong(0), c.getString(1), c.getString(2)) else null }.toList()
        }
        // The row lands under Music/TARV/<station>/ and is named "<Artist - Title>.mp3".
        assertEquals(listOf("Music/TARV/Likes FM/" to "Ondine Vale - Copper Skies.mp3"), rows.map { it.second to it.third })
        val size = app.contentResolver.openInputStream(Uri.withAppendedPath(collection, "${rows[0].first}"))!!.use { it.readBytes().size }
        // The server sends 30 × 8192 = 245,760 audio bytes per title, which is above 200 × 1024 =
        // 204,800.
        assertTrue("saved $size bytes", size > 200 * 1024)
    }

    @Test fun streamWithoutMetaintTurnsRecordingOff() {
        // With metaint 0 the server answers plain HTTP with no metadata, so the station stays
        // tuned but recording is off and a notice is set.
        tune("Plain Air", IcyTestServer(0, listOf(T1)))
        until("a notice") { conn.recorder.value.notice != null }
        conn.recorder.value.run { assertEquals("Plain Air", station); assertFalse(recording) }
    }

    @Test fun playTracksPlaysTheChosenTrack() {
        val levels = mapOf("Tone A" to 1111, "Tone B" to 2222)
        // Each track is one constant sample level, so the ring's contents show which track is
        // audible.
        levels.forEach { (title, level) -> addWav(title, ShortArray(8000) { level.toShort() }) }
        val tracks = MediaStoreIndexer(app.contentResolver).query()
        conn.playTracks(tracks, 1)
        val t = tracks[1]
        until("track ${t.id} to play") {
            // Both parts are needed: the id can change before the new track's samples reach the
            // ring.
            conn.currentId.value == t.id.toString() && latest(256).all { it.toInt() == levels[t.title] }
        }
        // The library overlay shows the album "x", the artist "Test Tones" and the track title.
        assertEquals(listOf(OverlayMode.LIBRARY, "x", "Test Tones", t.title), overlay())
    }

    @Test fun wavSamplesReachViz() {
        // 22,050 mono samples at 44.1 kHz make 0.5 s, and each value is distinct, so the last one
        // marks the end.
        val wav = ShortArray(22_050) { (1000 + it).toShort() }
        addWav("Ramp", wav)
        conn.playTracks(MediaStoreIndexer(app.contentResolver).query(), 0)
        until("the ramp's end in Viz") { latest(16384).last() == wav.last() }
        // Mono frames reach the ring copied into both channels, hence the index it / 2 over the
        // final 16,384 samples.
        assertArrayEquals(ShortArray(2 * 16384) { wav[wav.size - 16384 + it / 2] }, latest(16384))
    }

    private fun tune(name: String, srv: IcyTestServer): IcyTestServer {
        server = srv
        UserStations.add(name, srv.url)
        // Plays the stored entry found by URL, the one UserStations.add created.
        conn.playStation(UserStations.all.value.first { it.url == srv.url })
        until("the station to be current") { conn.currentId.value == srv.url }
        return srv
    }

    private fun overlay() = OverlayState.current().run { listOf(mode, station, artist, title) }

    /**
     * Two shorts per frame: the ring returns interleaved stereo.
     */
    private fun latest(frames: Int) = ShortArray(frames * 2).also { Viz.pcmRing.readLatest(it, frames) }

    /** A mono 44.1 kHz 16-bit WAV in Music/TARV/x, written the way an app publishes media. */
    private fun addWav(title: String, pcm: ShortArray) {
        val r = app.contentResolver
        // IS_PENDING 1 keeps the row hidden while its bytes are written. Setting it to 0 below
        // publishes the row.
        val uri = r.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), ContentValues().apply {
            put(Media.DISPLAY_NAME, "$title.wav"); put(Media.RELATIVE_PATH, "Music/TARV/x"); put(Media.MIME_TYPE, "audio/x-wav")
            put(Media.TITLE, title); put(Media.ARTIST, "Test Tones"); put(Media.ALBUM, "x"); put(Media.IS_PENDING, 1)
        })!!
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Canonical 44-byte header: the RIFF size is 36 + data bytes, PCM format 1 and one
        // channel, and the byte rate is 88,200 = 44,100 × 2 bytes. Block align is 2 and samples
        // are 16 bits.
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(44100).putInt(88200).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        r.openOutputStream(uri)!!.use { it.write(b.array()) }
        r.update(uri, ContentValues().apply { put(Media.IS_PENDING, 0) }, null, null)
    }

    private fun until(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what; recorder ${LiveRecorder.state.value}, overlay ${OverlayState.current()}"
            }
            // Runs the main-looper tasks that fall due within the next 20 ms of virtual time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private companion object {
        const val T1 = "Ondine Vale - Copper Skies"
        const val T2 = "Northern Static - Glass Harbour"
    }
}
