/*
 * Holds the nine values nextStation takes and calls it with them on invoke, giving a () -> Unit
 * usable wherever a no-argument callback is expected. The state holders are shared by reference,
 * so any change nextStation makes to curStation, mode or stationMenu is seen by whoever else holds
 * them.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.playback.PlaybackConnection

/**
 * stations is fixed at construction, so an instance made before the list changes still steps
 * through the old list.
 */
internal class NextStationAction(
    private val crtState: CrtState,
    private val suppressTearUntil: MutableFloatState,
    private val stationMenu: MutableState<Boolean>,
    private val stations: List<RadioStation>,
    private val context: Context,
    private val playback: PlaybackConnection,
    private val curStation: MutableState<RadioStation?>,
    private val prefs: SharedPreferences,
    private val mode: MutableState<OverlayMode>,
) : () -> Unit {
    /**
     * Runs nextStation with the captured values, passed by name.
     */
    override fun invoke() =
        nextStation(
            crtState = crtState,
            suppressTearUntil = suppressTearUntil,
            stationMenu = stationMenu,
            stations = stations,
            context = context,
            playback = playback,
            curStation = curStation,
            prefs = prefs,
            mode = mode,
        )
}
