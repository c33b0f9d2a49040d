package org.bradelio.tarv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import org.bradelio.tarv.viz.Viz

/**
 * Snapshot-state cells for the CRT backdrop. Every field is `mutableFloatStateOf`, so Compose
 * readers see each write. [tick] reads [Viz.analyzer] directly once per frame.
 */
class CrtState {
    var time: Float by mutableFloatStateOf(0f)
    var loud: Float by mutableFloatStateOf(0f)
    var bass: Float by mutableFloatStateOf(0f)
    var pulse: Float by mutableFloatStateOf(0f)
    /** Transition amount: 1 right after [fire], falling to 0 over the fire duration; 0 in steady state. */
    var trans: Float by mutableFloatStateOf(0f)
    /** The variant being faded to. Set by [fire]. */
    var transVariant: Float by mutableFloatStateOf(5f)
    /**
     * Starting at -10 makes trans 0 from the first tick: 1 - (0 + 10) / 1 is clamped to 0.
     */
    private var transStart = -10f
    private var dur = 1f

    /** Start a transition to [variant] lasting [duration]. */
    fun fire(variant: Float, duration: Float = 1f) {
        transVariant = variant; dur = duration; transStart = time
    }

    /** Advance the clock by [dt] and pull the latest analyzer levels. */
    fun tick(dt: Float) {
        time += dt
        // The levels are copied every tick, so readers see at most one frame of lag.
        loud = Viz.analyzer.loud.toFloat()
        bass = Viz.analyzer.bass.toFloat()
        pulse = Viz.analyzer.pulse.toFloat()
        // For example, fire at time 3 with duration 2 gives trans 0.5 at time 4 and 0 from time 5
        // on.
        trans = (1f - (time - transStart) / dur).coerceIn(0f, 1f)
    }
}
