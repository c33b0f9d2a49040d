package org.bradelio.tarv.record

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** ID3v2.3 tag written before a raw MP3 stream. Text is UTF-16 with BOM, so non-ASCII survives. */
object Mp3Tagger {
    fun buildTag(artist: String, title: String, album: String, genre: String, year: String?, art: ByteArray?): ByteArray {
        val frames = ByteArrayOutputStream()
        fun frame(id: String, body: ByteArray) {
            // v2.3 frame size is a plain 32-bit int (syncsafe only in v2.4); flags stay 0.
            frames.write(ByteBuffer.allocate(10).put(id.toByteArray(Charsets.ISO_8859_1)).putInt(body.size).array())
            frames.write(body)
        }
        // Encoding 1 = UTF-16 with BOM, then a 2-byte terminator.
        fun text(id: String, s: String) =
            frame(id, byteArrayOf(1, 0xFF.toByte(), 0xFE.toByte()) + s.toByteArray(Charsets.UTF_16LE) + byteArrayOf(0, 0))
        text("TPE1", artist); text("TIT2", title); text("TALB", album); text("TCON", genre)
        year?.let { text("TYER", it) }
        if (art != null) {
            val mime = if (isPng(art)) "image/png" else "image/jpeg"
            // Latin-1 encoding, MIME, picture type 3 (front cover), empty description, image bytes.
            frame("APIC", byteArrayOf(0) + mime.toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0, 3, 0) + art)
        }
        // Header: "ID3", version 2.3.0, no flags, size without the header as a syncsafe int.
        val n = frames.size()
        val head = byteArrayOf(0x49, 0x44, 0x33, 3, 0, 0) +
            intArrayOf(21, 14, 7, 0).map { ((n shr it) and 0x7F).toByte() }
        return head + frames.toByteArray()
    }
}

/** The cover is PNG by its signature, else taken as JPEG (CoverArt.download lets only these two through). */
internal fun isPng(b: ByteArray) = b.size > 4 && b[0] == 0x89.toByte() && String(b, 1, 3, Charsets.ISO_8859_1) == "PNG"
