/*
 * Binds the live flag, the cast controller and the shared UI and playback state to a single
 * toggleLive call, giving a () -> Unit. live is read once, at construction, so invoking the same
 * instance twice passes the same value both times instead of flipping it.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.playback.PlaybackConnection

/**
 * All eleven fields are passed to toggleLive unchanged; none is read or altered here.
 */
internal class ToggleLiveAction(
    private val live: Boolean,
    private val controller: CastController,
    private val stationMenu: MutableState<Boolean>,
    private val curStation: MutableState<RadioStation?>,
    private val mode: MutableState<OverlayMode>,
    private val showTracks: MutableState<Boolean>,
    private val context: Context,
    private val playback: PlaybackConnection,
    private val crtState: CrtState,
    private val prefs: SharedPreferences,
    private val suppressTearUntil: MutableFloatState,
) : () -> Unit {
    /**
     * Forwards every captured value by name to toggleLive, so the call stays correct if
     * its parameter order changes.
     */
    override fun invoke() =
        toggleLive(
            live = live,
            controller = controller,
            stationMenu = stationMenu,
            curStation = curStation,
            mode = mode,
            showTracks = showTracks,
            context = context,
            playback = playback,
            crtState = crtState,
            prefs = prefs,
            suppressTearUntil = suppressTearUntil,
        )
}
