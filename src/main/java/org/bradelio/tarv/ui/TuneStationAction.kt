/*
 * Tunes to one fixed station on invoke: it closes the station menu, hands the shared context,
 * playback, preferences and state holders to tuneStation, then fires crtState.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.playback.PlaybackConnection

internal class TuneStationAction(
    private val station: RadioStation,
    private val crtState: CrtState,
    private val stationMenu: MutableState<Boolean>,
    private val context: Context,
    private val playback: PlaybackConnection,
    private val prefs: SharedPreferences,
    private val curStation: MutableState<RadioStation?>,
    private val mode: MutableState<OverlayMode>,
    private val showTracks: MutableState<Boolean>,
    private val suppressTearUntil: MutableFloatState,
) : () -> Unit {
    /**
     * stationMenu is cleared before tuneStation runs, so it already reads false while tuning
     * happens.
     */
    override fun invoke() {
        // Close the station menu, then tune to the chosen station
        stationMenu.value = false
        tuneStation(
            context = context,
            playback = playback,
            crtState = crtState,
            prefs = prefs,
            curStation = curStation,
            mode = mode,
            showTracks = showTracks,
            suppressTearUntil = suppressTearUntil,
            station = station,
        )
        // This runs only after tuneStation returns; if tuneStation throws, crtState.fire is
        // skipped, but the menu stays closed.
        crtState.fire(7f, 0.6f)
    }
}
