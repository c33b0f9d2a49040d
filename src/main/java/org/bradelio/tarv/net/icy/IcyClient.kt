/*
 * Opens an ICY audio stream over a raw socket and returns it positioned at the start of the body.
 * An optional TLS layer is added, then a hand-built HTTP/1.0 request asking for interleaved
 * metadata is sent. The status line and headers are parsed byte by byte from the same buffered
 * stream that IcyConnection later reads audio from. A redirect closes the socket and restarts the
 * loop. On success the socket passes to IcyConnection, and on any exception it is closed here.
 */
package org.bradelio.tarv.net.icy

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Открывает http/https GET к потоку с запросом ICY-метаданных. Следует редиректам
 * (301/302/303/307/308), не более [MAX_REDIRECTS] попыток. Тело не буферизуется целиком —
 * оно читается дальше из [IcyConnection.input].
 */
fun icyConnect(url0: String): IcyConnection {
    var url = url0
    // Each iteration is one request, so five requests in total. If the fifth is also a redirect,
    // the loop ends and the exception below is thrown.
    repeat(MAX_REDIRECTS) {
        val uri = URI(url)
        val scheme = uri.scheme?.lowercase() ?: throw IOException("нет схемы: $url")
        if (scheme != "http" && scheme != "https") throw IOException("схема $scheme")
        val host = uri.host ?: throw IOException("нет хоста: $url")
        val defaultPort = if (scheme == "https") 443 else 80
        val port = if (uri.port != -1) uri.port else defaultPort

        val plain = Socket()
        // Holds the outermost socket so that the catch block closes the TLS wrapper once the
        // upgrade has happened.
        var socket: Socket = plain
        try {
            plain.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            plain.soTimeout = READ_TIMEOUT_MS
            if (scheme == "https") socket = upgradeTls(plain, host, port)

            val hostHeader = host +
                (if (uri.port != -1 && port !in intArrayOf(80, 443)) ":${uri.port}" else "")
            val rawPath = uri.rawPath.ifEmpty { "/" }
            val query = uri.rawQuery?.let { "?$it" } ?: ""
            // HTTP/1.0 keeps a conforming server from using chunked encoding, so the body can be
            // read as-is.
            val request = "GET $rawPath$query HTTP/1.0\r\n" +
                "Host: $hostHeader\r\n" +
                "User-Agent: $UA\r\n" +
                "Accept: */*\r\n" +
                "Icy-MetaData: 1\r\n" +
                "Connection: close\r\n\r\n"
            socket.getOutputStream().apply {
                write(request.toByteArray(Charsets.ISO_8859_1))
                flush()
            }

            val raw = BufferedInputStream(socket.getInputStream(), 65536)
            // Статус и заголовки читаются побайтно из того же буфера, за ними сразу идёт
            // двоичный аудиопоток, поэтому никакого текстового декодера поверх потока.
            val statusLine = readLineLatin1(raw).trim()
            // Accepts both "ICY 200 OK" and "HTTP/1.1 302 Found", and the captured group gives the
            // code.
            val code = STATUS_RE.find(statusLine)?.groupValues?.get(1)?.toInt()
                ?: throw IOException("ответ: ${statusLine.take(60)}")

            val headers = HashMap<String, String>()
            var n = 0
            // At most 100 header lines are read. A blank line or end of stream (an empty string)
            // ends the headers. Names are lowercased, and a repeated name keeps its last value.
            while (n++ < MAX_HEADER_LINES) {
                val line = readLineLatin1(raw)
                if (line == "" || line == "\n" || line == "\r\n") break
                val i = line.indexOf(':')
                if (i > 0) headers[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
            }

            // A redirect without a Location header, and any other non-redirect code, is returned
            // as a connection, so callers must check the code.
            if (code in REDIRECT_CODES && headers["location"] != null) {
                socket.close()
                url = uri.resolve(headers["location"]).toString()
                return@repeat
            }

            // A missing or non-numeric value gives 0, which IcyStream rejects.
            val metaint = headers["icy-metaint"]?.trim()?.toIntOrNull() ?: 0
            val ct = (headers["content-type"] ?: "").lowercase()
            // For example, "audio/aacp" gives "aac", and "audio/mpeg" or no header gives "mp3".
            val ext = if ("aac" in ct) "aac" else "mp3"
            return IcyConnection(code, headers, metaint, ext, headers["icy-name"], raw, socket)
        } catch (e: Throwable) {
            // runCatching keeps a failed close from replacing the original exception.
            runCatching { socket.close() }
            throw e
        }
    }
    throw IOException("слишком много редиректов")
}

/// Читает одну строку как Latin-1 (ISO-8859-1) до `\n` включительно или до конца потока.
/// `\r` остаётся в строке; байты не декодируются, так что не-ASCII значения не портятся.
private fun readLineLatin1(input: InputStream): String {
    val sb = ByteArrayOutputStream(128)
    while (true) {
        val b = input.read()
        if (b == -1) break
        sb.write(b)
        if (b == '\n'.code) break
    }
    return sb.toByteArray().toString(Charsets.ISO_8859_1)
}

/** TLS поверх уже подключённого сокета с проверкой сертификата и имени хоста. */
private fun upgradeTls(plain: Socket, host: String, port: Int): SSLSocket {
    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
    // autoClose=true means closing the SSL socket also closes the plain one.
    return (factory.createSocket(plain, host, port, true) as SSLSocket).apply {
        soTimeout = READ_TIMEOUT_MS
        startHandshake()
        // The handshake checks the certificate chain but not the name, so the default HTTPS
        // verifier compares the name with the host.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            close()
            throw SSLPeerUnverifiedException("hostname mismatch: $host")
        }
    }
}

private const val MAX_REDIRECTS = 5
private const val CONNECT_TIMEOUT_MS = 8000
private const val READ_TIMEOUT_MS = 15000
private const val UA = "TARV-Radio/1.0"
private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
private val STATUS_RE = Regex("""(?:ICY|HTTP/\d\.\d)\s+(\d{3})""")
private const val MAX_HEADER_LINES = 100
