/*
 * Renders one row of a lazy list per preset name, drawing the row whose name equals presetName
 * with an accent play icon and accent text. Each row's click runs a PresetClickAction built from
 * the shared cast controller, phone view, CRT state and context, plus the presetName and
 * showPresets holders.
 */
package org.bradelio.tarv.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.viz.VisualizerView

// One station row in the preset list; the click handler is remembered per item.
class StationItem(
    private val items: List<String>,
    private val cast: CastController,
    private val phoneView: VisualizerView,
    private val crtState: CrtState,
    private val ctx: Context,
    private val presetName: MutableState<String>,
    private val showPresets: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val s = items[index]
        // Reading the state here makes the row recompose when the selected preset changes, so the
        // highlight follows it.
        val cur = presetName.value
        val active = s == cur
        // The same action is reused across recompositions until a key changes, for example when
        // the row shows a different name s.
        val onClick = remember(cast, phoneView, s, crtState, ctx) {
            PresetClickAction(s, crtState, ctx, cast, phoneView, presetName, showPresets)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the active row gets the 18dp icon and 8dp spacer, which pushes its text 26dp to
            // the right.
            if (active) {
                Icon(
                    Icons.Filled.PlayArrow, null,
                    Modifier.size(18.dp), tint = TarvColors.accent,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Long names are kept to one line and ellipsized.
            Text(
                s,
                style = MaterialTheme.typography.bodyMedium.crtText(if (active) TarvColors.accent else TarvColors.onBg),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
