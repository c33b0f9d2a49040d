package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult
import org.bradelio.tarv.viz.VisualizerView

/*
 * The visualizer scene's DisposableEffect teardown: pauses the view.
 */
internal class VizSceneDispose(
    private val view: VisualizerView,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts on changed keys.
     */
    override fun dispose() { view.onPause() }
}
