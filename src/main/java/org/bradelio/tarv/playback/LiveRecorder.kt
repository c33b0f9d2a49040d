package org.bradelio.tarv.playback

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.record.Finalizer
import org.bradelio.tarv.record.RecorderUiState
import org.bradelio.tarv.record.Ripper
import org.bradelio.tarv.record.parseArtistTitle
import org.bradelio.tarv.ui.OverlayInfo
import org.bradelio.tarv.ui.OverlayMode
import org.bradelio.tarv.ui.OverlayState
import org.bradelio.tarv.ui.lookupCoverUrl

/**
 * Process-wide recorder of the live station: one [Ripper] at a time, run on a background thread.
 * Its callbacks fill [state] and the LIVE overlay.
 */
object LiveRecorder {
    private val _state = MutableStateFlow(RecorderUiState())
    val state: StateFlow<RecorderUiState> = _state.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var ripper: Ripper? = null

    @Synchronized
    fun start(context: Context, station: RadioStation) {
        ripper?.requestStop()
        val r = Ripper(context, station, scope, Finalizer(context))
        ripper = r
        // A stopped ripper may still report on its way out; only the current one speaks for the station.
        r.onTitle = { title -> if (ripper === r) showTitle(station, title) }
        r.onSaved = { _state.update { it.copy(saved = it.saved + 1) } }
        r.onNoMeta = {
            if (ripper === r) _state.update { it.copy(recording = false, notice = "No track titles in this stream: recording is off") }
        }
        _state.update { it.copy(station = station.name, nowTitle = null, recording = true, notice = null) }
        OverlayState.set(OverlayInfo(OverlayMode.LIVE, station.name))
        scope.launch { r.run() }
    }

    @Synchronized
    fun stop() {
        ripper?.requestStop()
        ripper = null
        _state.update { it.copy(station = null, nowTitle = null, recording = false, notice = null) }
    }

    /** Likes the title the stream plays now. */
    fun like() {
        val r = ripper ?: return
        r.currentTitle?.let(r::like)
    }

    private fun showTitle(station: RadioStation, title: String?) {
        _state.update { it.copy(nowTitle = title) }
        val parsed = parseArtistTitle(title)
        val info = OverlayInfo(OverlayMode.LIVE, station.name, parsed?.first, parsed?.second ?: title)
        OverlayState.set(info)
        if (parsed != null) scope.launch {
            val cover = lookupCoverUrl(parsed) ?: return@launch
            // The title may have moved on while the lookup ran.
            if (OverlayState.current() == info) OverlayState.set(info.copy(coverModel = cover))
        }
    }
}
