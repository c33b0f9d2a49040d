package org.bradelio.tarv

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * A local ICY station: plays [titles] in turn, [bytesPerTitle] audio bytes each, with a metadata
 * block every [metaint] bytes (0 sends no icy-metaint), then holds the connection until closed.
 */
class IcyTestServer(
    private val titles: List<String>,
    private val metaint: Int = 16 * 1024,
    private val bytesPerTitle: Int = 256 * 1024,
) : Closeable {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    val url = "http://127.0.0.1:${server.localPort}/live"

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.let { s -> thread(isDaemon = true) { runCatching { s.use(::serve) } } }
        }
    }

    private fun serve(socket: java.net.Socket) {
        val out = socket.getOutputStream()
        val meta = if (metaint > 0) "icy-metaint:$metaint\r\n" else ""
        out.write("ICY 200 OK\r\ncontent-type:audio/mpeg\r\nicy-name:Test FM\r\n$meta\r\n".toByteArray())
        val block = ByteArray(maxOf(metaint, 4096)) { (it * 7).toByte() }
        for (title in titles) {
            val text = "StreamTitle='$title';".toByteArray()
            val padded = text.copyOf((text.size + 15) / 16 * 16)
            repeat(maxOf(1, bytesPerTitle / block.size)) { i ->
                out.write(block)
                if (metaint > 0) {
                    // The title goes out once per title, then empty metadata blocks.
                    if (i == 0) { out.write(padded.size / 16); out.write(padded) } else out.write(0)
                }
            }
            out.flush()
        }
        while (!server.isClosed) Thread.sleep(50)
    }

    override fun close() = server.close()
}
