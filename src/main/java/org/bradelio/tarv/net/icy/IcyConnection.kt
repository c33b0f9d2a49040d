package org.bradelio.tarv.net.icy

import java.io.BufferedInputStream
import java.io.Closeable
import java.net.Socket

/**
 * Успешное подключение к потоку. Владеет сокетом — [close] его освобождает.
 * metaint 0 → сервер не прислал корректный icy-metaint.
 */
class IcyConnection(
    val code: Int,
    val headers: Map<String, String>,
    val metaint: Int,
    val ext: String,          // "aac" | "mp3" — по Content-Type
    val icyName: String?,
    val input: BufferedInputStream,
    private val socket: Socket,
) : Closeable {
    /**
     * Each close is wrapped separately so a failure on the stream still closes the socket.
     */
    override fun close() {
        runCatching { input.close() }
        runCatching { socket.close() }
    }
}
