package org.bradelio.tarv.record

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.net.icy.IcyEvent
import org.bradelio.tarv.net.icy.IcyStream
import org.bradelio.tarv.net.icy.icyConnect

private const val TAG = "TARV/Ripper"
/** кап на один трек */
private const val MAX_TRACK_BYTES = 40L * 1024 * 1024
/** Сколько закрытый трек ждёт лайка, прежде чем его файл удаляется. */
private const val LIKE_GRACE_MS = 10_000L
private const val MIN_TRACK_BYTES = 200L * 1024
/** Saves handed to a [Finalizer] and not yet done, over all Rippers of the process. */
private val saving = AtomicInteger()

/**
 * Рип треков станции: читает ICY-поток, режет его по границам StreamTitle и пишет
 * каждый трек во временный файл в filesDir/incoming. Трек, чей нормализованный ключ
 * ([normTitle]) есть в [wanted], передаётся [Finalizer]'у; остальные удаляются.
 */
class Ripper(
    private val context: Context,
    private val station: RadioStation,
    private val scope: CoroutineScope,
    private val finalizer: Finalizer,
) {
    var onTitle: ((String?) -> Unit)? = null
    var onSaved: ((String) -> Unit)? = null
    var onNoMeta: ((String) -> Unit)? = null

    /** Текущий заголовок потока. */
    @Volatile
    var currentTitle: String? = null
        private set

    @Volatile
    private var stop = false

    /** Нормализованные ключи лайкнутых треков; сохраняются в [wantedFile]. */
    private val wanted: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val wantedFile: File = File(context.filesDir, "wanted-${safeName(station.name)}.txt")

    private val incoming = File(context.filesDir, "incoming").apply { mkdirs() }

    init {
        runCatching {
            // If reading fails, the set stays empty. Blank lines are skipped.
            if (wantedFile.exists()) wanted += wantedFile.readLines().filter { it.isNotBlank() }
        }
    }

    private fun saveWantedFile() {
        // The set is copied under its lock, because joinToString iterates it.
        runCatching { wantedFile.writeText(synchronized(wanted) { wanted.joinToString("\n") }) }
    }

    /** Остановить чтение. */
    fun requestStop() { stop = true }

    /**
     * Поставить трек в лайковую очередь по нормализованному ключу ([normTitle]).
     * Пустой ключ не ставится и пишется в лог.
     */
    fun like(title: String) {
        val nt = normTitle(title)
        if (nt.isEmpty()) {
            Log.w(TAG, "пустой матч-ключ: $title")
            return
        }
        wanted += nt
        saveWantedFile()
        Log.i(TAG, "[like] $title")
    }

    /**
     * An empty key never matches.
     */
    private fun isWanted(nt: String): Boolean = nt.isNotEmpty() && nt in wanted

    /** Главный цикл: блокирует до стопа, при обрыве переподключается. */
    fun run() {
        // Leftover temp files from an earlier run are removed before the first connection, unless
        // a save is still reading its file from incoming.
        if (saving.get() == 0) incoming.listFiles()?.forEach { it.delete() }
        // Reconnect pauses double from 3 s up to a 60 s cap: 3, 6, 12, 24, 48, 60, 60…
        var backoff = 3000L
        while (!stop) {
            val started = SystemClock.elapsedRealtime()
            try {
                session()
                // A session that returned normally resets the pause to its starting value.
                backoff = 3000L                    // сессия прожила — сброс паузы
            } catch (e: Exception) {
                // An exception caused by a stop request ends the loop without sleeping.
                if (stop) break
                // A session that lived past the cap was healthy, so its drop starts the pauses over.
                if (SystemClock.elapsedRealtime() - started > 60_000L) backoff = 3000L
                // обрыв — переподключаем с растущей паузой
                Log.w(TAG, "[rip] обрыв ${station.name}: ${e.message}; reconnect через ${backoff}мс")
                SystemClock.sleep(backoff)
                backoff = (backoff * 2).coerceAtMost(60_000L)
            }
        }
        Log.i(TAG, "[rip] стоп ${station.name}")
    }

    private fun session() {
        icyConnect(station.url).use { conn ->
            if (conn.code != 200) throw IOException("HTTP ${conn.code}")
            if (conn.metaint <= 0) {
                Log.w(TAG, "[rip] ${station.name}: поток без icy-metaint — запись недоступна")
                onNoMeta?.invoke(station.name)
                // Setting stop also ends run(), so a stream without metadata is never retried.
                stop = true
                return           // без метаданных не переподключаемся
            }
            // A blank or missing icy-name falls back to the station name.
            val reportName = conn.icyName?.takeIf { it.isNotBlank() } ?: station.name
            val ext = conn.ext
            Log.i(TAG, "[rip] пишу ${station.name} (metaint=${conn.metaint}, ext=$ext)")
            val stream = IcyStream(conn.input, conn.metaint)

            var cur: Cap? = null          // закрытый трек, ждёт лайка до deadline
            var pending: Cap? = null      // идущий трек, пишется в файл
            try {
                while (!stop) {
                    val held = cur
                    // The grace deadline is checked only when the next event arrives, so deletion
                    // can come a little late.
                    if (held != null && SystemClock.elapsedRealtime() > held.deadline) {
                        held.file.delete()
                        cur = null                    // лайк не пришёл вовремя
                    }
                    when (val ev = stream.next()) {
                        is IcyEvent.Audio -> {
                            pending?.let {
                                // Bytes past MAX_TRACK_BYTES are dropped, so the file keeps only
                                // the first 40 MiB of the track.
                                if (it.written < MAX_TRACK_BYTES) { it.out.write(ev.data, 0, ev.len); it.written += ev.len }
                            }
                            val waiting = cur
                            // A like that arrives after the track closed but before its deadline
                            // is saved on the next audio chunk.
                            if (waiting != null && isWanted(waiting.nt)) {
                                saveWanted(waiting, reportName)
                                cur = null
                            }
                        }
                        is IcyEvent.Title -> {
                            val title = ev.title
                            val p = pending
                            // Repeated metadata with the same title is not a track boundary.
                            if (p != null && title == p.title) continue   // не граница
                            // граница: закрываем pending
                            if (p != null) {
                                runCatching { p.out.close() }
                                // A track already liked when it closes is finalized at once.
                                // Otherwise it is held for LIKE_GRACE_MS, and only one track is
                                // held at a time.
                                if (isWanted(p.nt)) {
                                    saveWanted(p, reportName)
                                } else {
                                    // прежний ожидающий трек больше не ждём
                                    cur?.file?.delete()
                                    p.deadline = SystemClock.elapsedRealtime() + LIKE_GRACE_MS
                                    cur = p
                                }
                                pending = null
                            }
                            currentTitle = title
                            onTitle?.invoke(title)
                            // не трек или позывной станции — не пишем
                            if (title != null && isTrack(title) && !looksLikeStationId(title, reportName)) {
                                // Nanosecond timestamps keep file names unique within incoming.
                                val f = File(incoming, "rip_${SystemClock.elapsedRealtimeNanos()}.$ext")
                                pending = Cap(title, normTitle(title),
                                    f, f.outputStream())
                            }
                        }
                    }
                }
            } finally {
                // On stop or on an error, both the open and the held files are closed and deleted.
                // runCatching absorbs a second close.
                listOf(pending, cur).forEach { c ->
                    c?.let { runCatching { it.out.close() }; it.file.delete() }
                }
            }
        }
    }

    private fun saveWanted(cap: Cap, station: String) {
        val file = cap.file; val t = cap.title; val nt = cap.nt
        // The extension is mp3 unless the file ends in aac, compared case-insensitively.
        val ext = if (file.extension.equals("aac", true)) "aac" else "mp3"
        saving.incrementAndGet()
        scope.launch {
            if (finalizer.finalize(file, t, station, ext, this@Ripper.station.favicon)) {
                // The key is dropped only after a successful finalize, so a failed save stays
                // wanted.
                wanted.remove(nt)
                saveWantedFile()
                onSaved?.invoke(t)
            }
        }.invokeOnCompletion { saving.decrementAndGet() }
    }

    private class Cap(val title: String, val nt: String, val file: File,
                      val out: OutputStream, var written: Long = 0,
                      /** elapsedRealtime, после которого файл удаляется. */
                      var deadline: Long = 0)
}
