package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.bradelio.tarv.util.Haptics
import org.bradelio.tarv.viz.VisualizerView

/**
 * Returns a click handler that runs nothing until invoked; then it loads the named preset on the
 * active controller, stores the name, fires the CRT effect, hides the preset list and ticks
 * haptics.
 */
fun PresetClickAction(
    name: String,
    crtState: CrtState,
    ctx: Context,
    cast: CastController,
    phoneView: VisualizerView,
    presetNameState: MutableState<String>,
    showPresetsState: MutableState<Boolean>
) = {
    activeController(cast, phoneView).loadPreset(name)
    presetNameState.value = name
    crtState.fire(6f)
    showPresetsState.value = false
    Haptics.tick(ctx)
}
