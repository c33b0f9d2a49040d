package org.bradelio.tarv.ui

import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import androidx.activity.ComponentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bradelio.tarv.viz.VisualizerView

/**
 * External-screen cast lifecycle. Listens for what DisplayManager offers for presentations,
 * exposes it as a [StateFlow] so the Compose panel can recompose on change, and owns the one
 * live [VizPresentation].
 */
class CastController(private val activity: ComponentActivity) {

    sealed interface State {
        data object Idle : State
        data class Available(val displays: List<Display>) : State
        data class Casting(val display: Display) : State
    }

    private val dm = activity.getSystemService(DisplayManager::class.java)
    private var presentation: VizPresentation? = null

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** The view shown on the cast display while casting, else null. */
    var activeView: VisualizerView? = null
        private set

    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refresh()
        override fun onDisplayChanged(displayId: Int) = refresh()
        override fun onDisplayRemoved(displayId: Int) {
            // The display we cast to went away: tear the presentation down.
            val casting = _state.value as? State.Casting
            // Only the display being cast to triggers stop(). Any other removal just republishes
            // the list.
            if (casting != null && casting.display.displayId == displayId) stop() else refresh()
        }
    }

    fun register() {
        // A null handler means callbacks arrive on the calling thread's looper.
        dm.registerDisplayListener(listener, null)
        // This publishes the displays that existed before the listener was registered.
        refresh()
    }

    fun unregister() {
        // Failures are swallowed, so this never throws.
        try { dm.unregisterDisplayListener(listener) } catch (_: Throwable) {}
    }

    /** Fresh look at what the system has offered us. */
    fun displays(): List<Display> =
        dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).toList()

    private fun refresh() {
        // Don't stomp a live Casting state with an Available — stop() would be the one to clear it.
        if (_state.value is State.Casting) return
        val list = displays()
        _state.value = if (list.isEmpty()) State.Idle else State.Available(list)
    }

    /**
     * Open [display] as a viz cast starting at preset [startIndex]. If showing fails, the
     * presentation is dismissed and the display list is refreshed.
     */
    fun start(display: Display, startIndex: Int) {
        // Besides dismissing, stop() republishes the display list. So if show() fails, no stale
        // Casting state remains.
        stop() // never stack two
        val p = VizPresentation(activity, display, startIndex)
        try {
            p.show()
        } catch (t: Throwable) {
            Log.w("TARV/viz", "cast show failed: ${t.message}")
            try { p.dismiss() } catch (_: Throwable) {}
            refresh()
            return
        }
        // Fields are assigned only after show() succeeds.
        presentation = p
        activeView = p.castView
        _state.value = State.Casting(display)
        Log.i("TARV/viz", "cast started → ${display.name} (#${display.displayId}) preset=$startIndex")
    }

    /** Tear down any live presentation and republish the available displays. */
    fun stop() {
        presentation?.let { try { it.dismiss() } catch (_: Throwable) {} }
        presentation = null
        activeView = null
        val list = displays()
        // The state is set directly because refresh() would return early while the state is still
        // Casting.
        _state.value = if (list.isEmpty()) State.Idle else State.Available(list)
    }
}
