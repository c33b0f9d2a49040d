package org.bradelio.tarv.net.icy

import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import kotlin.math.min

/**
 * Нарезчик ICY-потока:
 *   * [metaint] > 0 — между метаблоками ровно metaint байт аудио, они отдаются как [IcyEvent.Audio];
 *   * на границе блока читается один байт длины L (0..255); L*16 байт — метаданные
 *     (`StreamTitle='…';` + паддинг `\0`), из них извлекается название в [IcyEvent.Title].
 */
class IcyStream(private val input: InputStream, private val metaint: Int) {
    /**
     * This counts the audio bytes left before the next metadata length byte.
     */
    private var remaining = metaint

    init {
        require(metaint > 0) { "metaint должен быть > 0 (поток без меток треков бесполезен для записи)" }
    }

    /** Прочитать следующий кадр ICY: либо блок Audio, либо блок Title. */
    fun next(): IcyEvent {
        return if (remaining > 0) {
            // The read is capped at remaining, so audio never consumes the length byte; it may
            // return fewer bytes.
            val read = input.read(audioBuf, 0, min(remaining, audioBuf.size))
            if (read <= 0) throw EOFException("обрыв потока")
            remaining -= read
            IcyEvent.Audio(audioBuf, read)
        } else {
            val lenByte = input.read()
            if (lenByte < 0) throw EOFException("обрыв потока")
            // The length is in 16-byte units: 2 gives 32 bytes, and 255 gives at most 4080.
            val metaLen = lenByte * 16
            // This is reset before the metadata is read, so the next call starts a fresh audio
            // block.
            remaining = metaint
            if (metaLen == 0) {
                // Пустой метаблок — сразу читаем следующий аудио-блок.
                return next()
            }
            val metaBuf = ByteArray(metaLen)
            readFully(input, metaBuf)
            IcyEvent.Title(parseTitle(decodeMeta(metaBuf)))
        }
    }

    /** Переиспользуемый буфер аудио-блока. Общий для кадров — следующий [next] его
     *  перезаписывает; вызывающий должен обработать [IcyEvent.Audio] до вызова [next]. */
    private val audioBuf = ByteArray(32768)
}

private const val NUL = '\u0000'

/** UTF-8 с откатом на Latin-1, если байты не являются корректным UTF-8. */
private fun decodeMeta(b: ByteArray): String = try {
    // REPORT makes invalid UTF-8 throw; Latin-1 maps every byte, so the fallback cannot fail.
    StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(b))
        .toString()
} catch (_: Exception) {
    String(b, Charsets.ISO_8859_1)
}

/** Извлекает `StreamTitle='…'` из ICY-метаблока. null — если тег отсутствует или название пустое. */
fun parseTitle(text: String): String? {
    val m = TITLE_RE.find(text) ?: return null
    // This strips the NUL padding that fills the metablock.
    val raw = m.groupValues[1].trim().trim(NUL)
    // Значение начинается с BOM UTF-16 (FF FE / FE FF), прочитанного как Latin-1, —
    // перекодируем байты как UTF-16.
    val stripped = if (raw.startsWith("ÿþ") || raw.startsWith("þÿ")) {
        // For example, bytes FF FE 41 00 decode to "A"; if decoding fails, the raw text is kept.
        // Decoded from the untrimmed value: trimming NULs first would cut a UTF-16LE character's 00.
        runCatching {
            m.groupValues[1].trimStart().toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_16).trim(NUL)
        }
            .getOrDefault(raw)
    } else raw
    return stripped.trim().takeIf { it.isNotEmpty() }
}

/** Читает ровно `dst.size` байт; конец потока раньше времени → [EOFException]. */
private fun readFully(input: InputStream, dst: ByteArray) {
    var off = 0
    while (off < dst.size) {
        val n = input.read(dst, off, dst.size - off)
        if (n < 0) throw EOFException("обрыв потока")
        off += n
    }
}

/**
 * The lazy match ends at "';" only before another key, a NUL or the end, so "A';B';" yields
 * "A';B".
 */
private val TITLE_RE = Regex("""StreamTitle='(.*?)';(?=[A-Za-z]+=|\x00|\s*$)""", RegexOption.DOT_MATCHES_ALL)
