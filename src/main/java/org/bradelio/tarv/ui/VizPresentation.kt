/*
 * Shows the visualizer on a second display. onCreate builds a VisualizerView seeded with
 * startIndex and wraps it in a Compose scene. That scene takes its lifecycle, view-model and
 * saved-state owners from the activity. castView exposes the same view to callers once onCreate
 * has run, and onStop pauses it.
 */
package org.bradelio.tarv.ui

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import org.bradelio.tarv.viz.VisualizerView

/**
 * Визуализация на втором экране (выбранный пресет).
 */
class VizPresentation(
    activity: ComponentActivity,
    display: Display,
    private val startIndex: Int,
) : Presentation(activity, display) {

    /**
     * Stored as a field because the constructor parameter is out of scope in onCreate, where the
     * activity must be handed to Compose as its view-tree owner.
     */
    private val owner: ComponentActivity = activity

    /**
     * Unset until onCreate runs; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var castView: VisualizerView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        castView = VisualizerView(context).apply {
            renderer.startIndex = startIndex
        }
        val compose = ComposeView(context).apply {
            // Presentation — не Activity, владельцев не наследует сам: без этих
            // трёх Compose падает с IllegalStateException в момент setContent.
            setViewTreeLifecycleOwner(owner)
            setViewTreeViewModelStoreOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setContent {
                TarvTheme {
                    VizScene(castView, Modifier.fillMaxSize())
                }
            }
        }
        setContentView(compose)
    }

    override fun onStop() {
        // The check skips pausing when onCreate never assigned castView, which would otherwise
        // throw.
        if (::castView.isInitialized) castView.onPause()
        super.onStop()
    }
}
