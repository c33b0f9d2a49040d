/*
 * Rewrites an M4A's tags by rebuilding only its moov box. writeTagged records each top-level box's
 * start and size, reads moov into a byte array, drops its udta child and appends a new udta.
 * Because moov's size changes, patch shifts each chunk offset that points past the old moov end,
 * editing the array in place before the kept children are copied out. The top-level boxes are then
 * written in their original order, with the new moov in its old slot.
 */
package org.bradelio.tarv.record

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/** Copies an M4A with iTunes-style tags in moov/udta/meta/ilst, keeping chunk offsets valid. */
object Mp4Meta {
    fun writeTagged(m4a: File, artist: String, title: String, album: String, genre: String, year: String?, art: ByteArray?, out: OutputStream) {
        RandomAccessFile(m4a, "r").use { f ->
            // Top-level boxes as (start, size): moov is rebuilt in memory, the rest is copied.
            val tops = ArrayList<Pair<Long, Long>>()
            var moovAt = -1
            var pos = 0L
            while (pos + 8 <= f.length()) {
                f.seek(pos)
                // Box sizes are unsigned 32-bit. A size of 1 means a 64-bit size follows the type,
                // and 0 means the box runs to the end of the file.
                var size = f.readInt().toLong() and 0xFFFFFFFFL
                val type = ByteArray(4).also { f.readFully(it) }.toString(Charsets.ISO_8859_1)
                if (size == 1L) size = f.readLong() else if (size == 0L) size = f.length() - pos
                if (size < 8) throw IOException("bad box at $pos")
                if (type == "moov") moovAt = tops.size
                tops += pos to size
                pos += size
            }
            if (moovAt < 0) throw IOException("no moov")
            val (start, size) = tops[moovAt]
            val old = ByteArray(size.toInt()).also { f.seek(start); f.readFully(it) }
            val buf = ByteBuffer.wrap(old)
            // A moov whose size field is 1 has a 16-byte header, so its children start at 16.
            // Dropping udta discards any tags it already held.
            val keep = kids(buf, if (buf.getInt(0) == 1) 16 else 8, old.size).filter { it.first != "udta" }
            val udta = udta(artist, title, album, genre, year, art)
            // Delta is the new size minus the old. For example, a 1000-byte moov holding a
            // 200-byte udta, replaced by a 300-byte one, gives 8 + 792 + 300 - 1000 = 100.
            val delta = 8L + keep.sumOf { it.third - it.second } + udta.size - size
            // Data after moov moves by delta (only when moov precedes mdat).
            patch(buf, keep, start + size, delta)
            // The copied children already carry the patched offsets, because patch wrote into old
            // through buf.
            val moov = box("moov", *keep.map { old.copyOfRange(it.second, it.third) }.toTypedArray(), udta)
            val chunk = ByteArray(64 * 1024)
            for ((k, t) in tops.withIndex()) {
                if (k == moovAt) { out.write(moov); continue }
                f.seek(t.first)
                var left = t.second
                while (left > 0) {
                    val r = f.read(chunk, 0, minOf(left, chunk.size.toLong()).toInt())
                    if (r < 0) break
                    out.write(chunk, 0, r); left -= r
                }
            }
        }
    }

    private fun udta(artist: String, title: String, album: String, genre: String, year: String?, art: ByteArray?): ByteArray {
        // Data type 1 = UTF-8 text, 13 = JPEG, 14 = PNG.
        fun item(type: String, kind: Int, data: ByteArray) = box(type, box("data", ints(kind, 0), data))
        val items = mutableListOf(item("©ART", 1, artist.toByteArray()), item("©nam", 1, title.toByteArray()),
            item("©alb", 1, album.toByteArray()), item("©gen", 1, genre.toByteArray()))
        if (year != null) items += item("©day", 1, year.toByteArray())
        if (art != null) {
            items += item("covr", if (isPng(art)) 14 else 13, art)
        }
        val hdlr = box("hdlr", ints(0, 0), b("mdirappl"), ints(0, 0), byteArrayOf(0))
        return box("udta", box("meta", ints(0), hdlr, box("ilst", *items.toTypedArray())))
    }

    /** Child boxes of b[from, to) as (type, start, end). */
    private fun kids(b: ByteBuffer, from: Int, to: Int): List<Triple<String, Int, Int>> {
        val r = ArrayList<Triple<String, Int, Int>>()
        var p = from
        while (p + 8 <= to) {
            // A size of 0 runs to the end of the range. A size below 8, or one that overruns the
            // range, ends the scan rather than failing.
            val s = b.getInt(p).let { if (it == 0) to - p else it }
            if (s < 8 || p + s > to) break
            r += Triple(String(b.array(), p + 4, 4, Charsets.ISO_8859_1), p, p + s)
            p += s
        }
        return r
    }

    /** Adds delta to every stco/co64 entry at or past [after], the old end of moov. */
    private fun patch(b: ByteBuffer, boxes: List<Triple<String, Int, Int>>, after: Long, delta: Long) {
        for ((t, s, e) in boxes) when (t) {
            "trak", "mdia", "minf", "stbl" -> patch(b, kids(b, s + 8, e), after, delta)
            "stco" -> for (i in 0 until b.getInt(s + 12)) {
                val at = s + 16 + 4 * i
                val o = b.getInt(at).toLong() and 0xFFFFFFFFL
                if (o >= after) b.putInt(at, (o + delta).toInt())
            }
            "co64" -> for (i in 0 until b.getInt(s + 12)) {
                val at = s + 16 + 8 * i
                if (b.getLong(at) >= after) b.putLong(at, b.getLong(at) + delta)
            }
        }
    }

    private fun b(s: String) = s.toByteArray(Charsets.ISO_8859_1)

    private fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val size = 8 + parts.sumOf { it.size }
        return ByteBuffer.allocate(size).putInt(size).put(b(type)).apply { parts.forEach { put(it) } }.array()
    }
}
