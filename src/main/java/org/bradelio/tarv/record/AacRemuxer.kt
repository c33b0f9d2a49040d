package org.bradelio.tarv.record

import java.io.File
import java.nio.ByteBuffer

/** ADTS AAC → M4A: ftyp, moov (all frames in one chunk), then mdat with the raw frames. */
object AacRemuxer {
    private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    private val MATRIX = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    /** false when no whole frame is found or writing fails. The recording may start/end mid-frame. */
    fun remux(raw: File, out: File): Boolean = try {
        val d = raw.readBytes()
        val off = ArrayList<Int>(); val sz = ArrayList<Int>()  // payload start and size per frame
        var cfg = 0                                            // header of the first frame
        var i = 0
        while (i + 7 <= d.size) {
            val len = frameLen(d, i); val next = i + len
            // A frame counts when it fits and the next header confirms it (or the data ends there,
            // or only a stub of the next header is left). A torn last frame is dropped.
            if (len > 0 && next <= d.size &&
                (next == d.size || frameLen(d, next) > 0 || (next + 7 > d.size && d[next] == 0xFF.toByte()))) {
                if (off.isEmpty()) cfg = i
                val h = if (d[i + 1].toInt() and 1 == 1) 7 else 9  // CRC adds 2 bytes
                off += i + h; sz += len - h; i = next
            } else i++
        }
        if (off.isEmpty()) false else {
            val b2 = d[cfg + 2].toInt() and 0xFF
            val sfi = (b2 shr 2) and 15
            val ch = ((b2 and 1) shl 2) or ((d[cfg + 3].toInt() and 0xFF) shr 6)
            // AudioSpecificConfig: object type = ADTS profile + 1, sampling index, channels.
            val asc = (((b2 shr 6) + 1) shl 11) or (sfi shl 7) or (ch shl 3)
            val rate = RATES[sfi]; val n = off.size; val dur = n * 1024
            val total = sz.sum().toLong()
            val br = (total * 8 * rate / dur).toInt()
            val esds = box("esds", ints(0), byteArrayOf(3, 25, 0, 0, 0, 4, 17, 0x40),
                ints((0x15 shl 24) or sz.max(), br, br),
                byteArrayOf(5, 2, (asc shr 8).toByte(), asc.toByte(), 6, 1, 2))
            val mp4a = box("mp4a", ints(0, 1, 0, 0, (ch shl 16) or 16, 0, if (rate > 0xFFFF) 0 else rate shl 16), esds)
            fun moov(mdat: Int) = box("moov",
                box("mvhd", ints(0, 0, 0, rate, dur, 0x10000, 0x1000000, 0, 0, *MATRIX, 0, 0, 0, 0, 0, 0, 2)),
                box("trak",
                    box("tkhd", ints(3, 0, 0, 1, 0, dur, 0, 0, 0, 0x1000000, *MATRIX, 0, 0)),
                    box("mdia",
                        box("mdhd", ints(0, 0, 0, rate, dur, 0x55C40000)),  // language "und"
                        box("hdlr", ints(0, 0), b("soun"), ints(0, 0, 0), b("SoundHandler\u0000")),
                        box("minf",
                            box("smhd", ints(0, 0)),
                            box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                            box("stbl",
                                box("stsd", ints(0, 1), mp4a),
                                box("stts", ints(0, 1, n, 1024)),
                                box("stsc", ints(0, 1, 1, n, 1)),
                                box("stsz", ints(0, 0, n, *sz.toIntArray())),
                                box("stco", ints(0, 1, mdat)))))))
            val ftyp = box("ftyp", b("M4A "), ints(0), b("M4A mp42isom"))
            // moov's size does not depend on the offset, so the first byte of mdat's payload is known.
            val moov = moov(ftyp.size + moov(0).size + 8)
            out.outputStream().buffered().use { o ->
                o.write(ftyp); o.write(moov); o.write(ints((total + 8).toInt())); o.write(b("mdat"))
                for (k in 0 until n) o.write(d, off[k], sz[k])
            }
            true
        }
    } catch (e: Exception) {
        false
    }

    /** Length of the frame whose plausible ADTS header starts at i, else 0. */
    private fun frameLen(d: ByteArray, i: Int): Int {
        if (i + 7 > d.size) return 0
        val b1 = d[i + 1].toInt() and 0xFF
        // Syncword 0xFFF, layer 0, sampling index 0..12.
        if (d[i] != 0xFF.toByte() || b1 and 0xF6 != 0xF0 || (d[i + 2].toInt() shr 2) and 15 > 12) return 0
        val len = ((d[i + 3].toInt() and 3) shl 11) or ((d[i + 4].toInt() and 0xFF) shl 3) or ((d[i + 5].toInt() and 0xFF) shr 5)
        return if (len > (if (b1 and 1 == 1) 7 else 9)) len else 0
    }

    private fun b(s: String) = s.toByteArray(Charsets.ISO_8859_1)

    private fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val size = 8 + parts.sumOf { it.size }
        return ByteBuffer.allocate(size).putInt(size).put(b(type)).apply { parts.forEach { put(it) } }.array()
    }
}
