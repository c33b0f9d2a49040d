/*
 * Hosts the visualizer's View in Compose and forwards the lifecycle's resume and pause to it. Two
 * effects keyed on the view attach and detach the lifecycle observer and dispose of the view. Over
 * it, OverlayState's info draws a cover and the station, title and artist lines whenever the mode
 * isn't IDLE. overlayPadding is applied before the fixed 16 dp inset.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import org.bradelio.tarv.viz.VisualizerView

/**
 * The visualizer, resumed and paused with the lifecycle, with what plays (OverlayState) over it;
 * [overlayPadding] keeps that overlay clear of what the screen draws above and below it.
 */
@Composable
fun VizScene(view: VisualizerView, modifier: Modifier = Modifier, overlayPadding: PaddingValues = PaddingValues()) {
    val owner = LocalLifecycleOwner.current
    // Keying on owner and view swaps the observer when either changes; ObserverRemover is the
    // effect's dispose handler.
    DisposableEffect(owner, view) {
        // addObserver replays events up to the owner's current state, so an owner that is already
        // resumed resumes the view at once. Only resume and pause are forwarded.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) view.onResume()
            if (event == Lifecycle.Event.ON_PAUSE) view.onPause()
        }
        owner.lifecycle.addObserver(observer)
        ObserverRemover(owner, observer)
    }
    // VizSceneDispose runs when the view leaves composition or a different view is passed in.
    DisposableEffect(view) { VizSceneDispose(view) }
    val info by OverlayState.info.collectAsState()
    Box(modifier) {
        AndroidView({ view }, Modifier.fillMaxSize())
        if (info.mode != OverlayMode.IDLE) Row(Modifier.align(Alignment.TopStart).padding(overlayPadding).padding(16.dp)) {
            // The spacer is added only with the cover, so text starts flush when there is no cover
            // model.
            info.coverModel?.let { AsyncImage(it, null, Modifier.size(64.dp)); Spacer(Modifier.width(12.dp)) }
            Column {
                val type = MaterialTheme.typography
                info.station?.let { Text(it, style = type.bodySmall.crtText(TarvColors.RadioCyan)) }
                info.title?.let { Text(it, style = type.bodyLarge.crtText(TarvColors.onBg)) }
                info.artist?.let { Text(it, style = type.bodyMedium.crtText(TarvColors.accent)) }
            }
        }
    }
}
