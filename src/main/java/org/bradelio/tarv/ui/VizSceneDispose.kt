package org.bradelio.tarv.ui

/*
 * The visualizer scene's DisposableEffect teardown: pauses the view.
 */
internal class VizSceneDispose(
    private val view: org.bradelio.tarv.viz.VisualizerView,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts on changed keys.
     */
    override fun dispose() { view.onPause() }
}
