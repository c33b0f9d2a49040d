package org.bradelio.tarv

import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A tiny ICY server on 127.0.0.1. Each client gets every title in turn: 30 blocks of [metaint] zero bytes, each
 * followed by the title's metadata (without metaint: plain HTTP, no metadata). A title past the first waits until
 * [open] reaches its index; after the last the connection idles. Everything stops after 40 s or on [close].
 */
class IcyTestServer(val metaint: Int, val titles: List<String>) : AutoCloseable {
    private val socket = ServerSocket(0, 8, InetAddress.getLoopbackAddress()).apply { soTimeout = 200 }
    private val clients = CopyOnWriteArrayList<Socket>()
    private val end = System.currentTimeMillis() + 40_000
    @Volatile var open = 0
    val url = "http://127.0.0.1:${socket.localPort}/live"

    init {
        daemon {
            while (!socket.isClosed && System.currentTimeMillis() < end) {
                try { socket.accept().also { clients += it; daemon { serve(it) } } }
                catch (_: SocketTimeoutException) {} catch (_: IOException) { break }
            }
            close()
        }
    }

    private fun serve(c: Socket) = runCatching {
        c.use {
            val input = c.getInputStream()
            var tail = 0 // the request's last four bytes: read up to the blank line
            while (tail != 0x0d0a0d0a) tail = (tail shl 8) or input.read().also { if (it < 0) return@use }
            val out = BufferedOutputStream(c.getOutputStream())
            val head = if (metaint > 0) "ICY 200 OK\r\nicy-metaint: $metaint\r\n" else "HTTP/1.0 200 OK\r\n"
            out.write("${head}content-type: audio/mpeg\r\n\r\n".toByteArray())
            titles.forEachIndexed { i, title ->
                waitOpen(i)
                repeat(30) { out.write(ByteArray(if (metaint > 0) metaint else 8192)); if (metaint > 0) out.write(meta(title)) }
                out.flush()
            }
            waitOpen(titles.size)
        }
    }

    private fun meta(title: String): ByteArray {
        val text = "StreamTitle='$title';".toByteArray()
        val units = (text.size + 15) / 16
        return byteArrayOf(units.toByte()) + text.copyOf(units * 16)
    }

    private fun waitOpen(i: Int) {
        while (open < i && !socket.isClosed && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    override fun close() {
        runCatching { socket.close() }
        clients.forEach { runCatching { it.close() } }
    }
}

private fun daemon(body: () -> Unit) = Thread(body).apply { isDaemon = true; start() }
