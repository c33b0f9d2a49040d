/*
 * Pins down, with literal inputs and expected outputs, the pure functions for parsing and cleaning
 * stream titles, ASCII folding, station-ID detection, file-name sanitizing, ICY metadata framing
 * and title extraction, station-name ownership and the PCM ring. Each test calls its functions
 * directly and shares no state with the others, so the tests run in any order. The ICY test builds
 * its byte stream by hand, with one length byte followed by a body padded to 16-byte units, the
 * same layout the test server writes.
 */
package org.bradelio.tarv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import org.bradelio.tarv.net.icy.IcyEvent
import org.bradelio.tarv.net.icy.IcyStream
import org.bradelio.tarv.net.icy.parseTitle
import org.bradelio.tarv.record.*
import org.bradelio.tarv.ui.stationOwns
import org.bradelio.tarv.ui.stationTokens
import org.bradelio.tarv.viz.PcmRing
import org.junit.Assert.*
import org.junit.Test

/** The pure rules the recorder, the ICY reader, the library and the visualizer rest on. */
class RulesTest {
    /**
     * The title is split at " - " or " — ". With "X by Y" the parts swap, and with two " by " the
     * split falls at the second, so "Stand by Me" stays whole. Length bounds: "A - B" (5 chars)
     * passes, 4 + 196 = 200 chars passes, and 201 returns null.
     */
    @Test fun parseArtistTitle() {
        assertEquals("Daft Punk" to "One More Time", parseArtistTitle("Daft Punk - One More Time"))
        assertEquals("Sigur Rós" to "Glósóli — Live", parseArtistTitle("Sigur Rós — Glósóli — Live"))
        assertEquals("Ben E. King" to "Stand by Me", parseArtistTitle("Stand by Me by Ben E. King"))
        assertEquals("A" to "B", parseArtistTitle("A - B")) // 5 chars: the lower bound
        assertNotNull(parseArtistTitle("A - " + "x".repeat(196)))
        assertNull(parseArtistTitle("A - " + "x".repeat(197)))
        // A trailing parenthesized domain is dropped before splitting.
        assertEquals("Artist" to "Song", parseArtistTitle("Artist - Song (radio.fm)"))
        // Promotions, ads, jingles and null all give null, not a pair.
        for (ad in listOf("Promo - http://shop.example", "Advertisement - Call now", "Station Jingle - Summer", null))
            assertNull(ad, parseArtistTitle(ad))
    }

    @Test fun cleanTitle() {
        assertEquals("Song", cleanTitle("Song [Live at radio.fm] "))
        assertEquals("Song (Live)", cleanTitle("Song (Live)"))
        assertEquals("Song (radio.fm) Mix", cleanTitle("Song (radio.fm) Mix"))
        assertEquals("Jay-Z - Empire State", cleanTitle("Jay-Z - Empire State - www.hits.com"))
        assertEquals("Jay-Z - Big Pimpin", cleanTitle("Jay-Z - Big Pimpin"))
    }

    /**
     * Folding trims the ends and maps accents, the em dash, curly quotes, the fi ligature, the
     * ellipsis and the no-break space to ASCII. Each character without an ASCII form becomes one
     * "?", so "日本" gives "??". normTitle also lower-cases and drops bracketed groups and the dash.
     */
    @Test fun asciiFoldAndNormTitle() {
        assertEquals("Beyonce - \"Halo\" 'fi'... x", asciiFold(" Beyoncé — “Halo” ‘ﬁ’…\u00a0x "))
        assertEquals("?rsted ??", asciiFold("Ørsted 日本"))
        assertEquals("", asciiFold(null))
        assertEquals("cafe song", normTitle("Café — Song (Live)"))
        assertEquals("song edit", normTitle("Song (Live) Edit (2020) [x]"))
        assertEquals("", normTitle(null))
    }

    /**
     * Matching ignores case and punctuation and works across scripts. Word overlap decides: 4 of 5
     * words shared passes, while 3 of 4 fails. A name as short as "FM", or one with no letters,
     * never matches.
     */
    @Test fun looksLikeStationId() {
        assertTrue(looksLikeStationId("Radio One", "Radio One FM"))
        assertTrue(looksLikeStationId("one two three four five", "five four three two")) // 4/5
        assertFalse(looksLikeStationId("one two three six", "three two one")) // 3/4
        assertTrue(looksLikeStationId("Русское Радио!", "РУССКОЕ РАДИО"))
        assertFalse(looksLikeStationId("Coldplay - Yellow", "Radio One"))
        assertFalse(looksLikeStationId("FM", "FM"))
        assertFalse(looksLikeStationId("Radio One", "!!"))
    }

    /**
     * Slashes, backslashes and control characters become "_", and space runs collapse, so "Back  /
     * Black" becomes "Back _ Black". The default cap is 120 chars. With a cap of 4, "abc. def" is
     * cut to "abc." and then loses its trailing dot. An empty result or null gives "unknown".
     */
    @Test fun safeName() {
        assertEquals("AC_DC_Back _ Black", safeName("AC/DC\\Back  /  Black"))
        assertEquals("a_b", safeName("a\u0001b"))
        assertEquals(120, safeName("x".repeat(200)).length)
        assertEquals("abc", safeName("abc. def", 4))
        assertEquals("unknown", safeName(" ... "))
        assertEquals("unknown", safeName(null))
    }

    @Test fun icyStream() {
        // Length byte is ceil(size / 16). For example, the first title below is 33 bytes in UTF-8:
        // (33 + 15) / 16 = 3 units, so 48 bytes are sent.
        fun meta(body: ByteArray) = byteArrayOf(((body.size + 15) / 16).toByte()) + body.copyOf((body.size + 15) / 16 * 16)
        val bytes = ByteArrayOutputStream().apply {
            // With metaint 4, a length byte follows every 4 audio bytes, and 0 means no metadata,
            // so "abcd" yields no title event.
            write("abcd".toByteArray()); write(0)
            write("efgh".toByteArray()); write(meta("StreamTitle='Café';StreamUrl='';".toByteArray()))
            // The same title in ISO-8859-1 must also decode to "Café".
            write("ijkl".toByteArray()); write(meta("StreamTitle='Caf\u00e9';".toByteArray(Charsets.ISO_8859_1)))
            write("mnop".toByteArray())
            write(meta("StreamTitle='".toByteArray() + byteArrayOf(-1, -2, 65, 0, 66, 0) + "';".toByteArray()))
            // The length byte 3 promises 48 bytes, but only 16 follow, so this truncated title is
            // never emitted.
            write("qrst".toByteArray()); write(3); write("StreamTitle='cut".toByteArray())
        }.toByteArray()
        val icy = IcyStream(ByteArrayInputStream(bytes), 4)
        // Eight events: four audio chunks, three titles and "qrst". A ninth next() runs into the
        // truncated block and throws EOFException.
        val got = List(8) {
            when (val e = icy.next()) {
                is IcyEvent.Audio -> String(e.data, 0, e.len)
                else -> "T:" + (e as IcyEvent.Title).title
            }
        }
        assertEquals(listOf("abcd", "efgh", "T:Café", "ijkl", "T:Café", "mnop", "T:AB", "qrst"), got)
        assertThrows(EOFException::class.java) { icy.next() }
        // A metaint of 0 is rejected when the stream is built.
        assertThrows(IllegalArgumentException::class.java) { IcyStream(ByteArrayInputStream(bytes), 0) }
    }

    /**
     * An inner "';" that is not followed by another field stays in the title. The title ends at
     * the "';" before "StreamUrl" or at the end of the block. Spaces and NULs are trimmed. A
     * missing or blank title gives null.
     */
    @Test fun parseTitle() {
        assertEquals("A';B", parseTitle("StreamTitle='A';B';"))
        assertEquals("Rock 'n' Roll", parseTitle("StreamTitle='Rock 'n' Roll';StreamUrl='x';"))
        assertEquals("X", parseTitle("StreamTitle=' X\u0000';\u0000\u0000"))
        assertNull(parseTitle("StreamUrl='x';"))
        assertNull(parseTitle("StreamTitle='  ';"))
    }

    @Test fun stationOwns() {
        // Generic words ("Radio", the bitrate, "HD") are dropped from the tokens.
        assertEquals(setOf("paradise"), stationTokens("Radio Paradise 128k HD"))
        assertTrue(stationOwns("Paradise Main Mix", "Radio Paradise 128k"))
        assertFalse(stationOwns("Radio Swiss Jazz 128k", "Radio Paradise 128k"))
        assertTrue(stationOwns("somafm", "SomaFM"))
        // A shared word alone is not enough: "somafm" is owned by "SomaFM", but "SomaFM Live" is
        // not.
        assertFalse(stationOwns("SomaFM Live", "SomaFM"))
    }

    @Test fun pcmRing() {
        // The ring holds 4 stereo frames. The first write interleaves frames (1,-1) through
        // (5,-5), and only the last four survive.
        val ring = PcmRing(4)
        ring.write(ShortArray(10) { (if (it % 2 == 0) it / 2 + 1 else -(it / 2 + 1)).toShort() }, 5, 2)
        // This is a mono write of one frame: the 6 is copied to both channels, and 99 lies past
        // the frame count, so it is never read.
        ring.write(shortArrayOf(6, 99), 1, 1)
        val out = ShortArray(20)
        // Three frames come back, oldest first, with the newest last.
        assertEquals(3, ring.readLatest(out, 3))
        assertEquals(listOf(4, -4, 5, -5, 6, 6), out.take(6).map { it.toInt() })
        // A request for 10 frames is capped at the 4 the ring holds.
        assertEquals(4, ring.readLatest(out, 10))
        assertEquals(listOf(3, -3, 4, -4, 5, -5, 6, 6), out.take(8).map { it.toInt() })
    }
}
