/*
 * Renders the station menu as a scrolling list with a height limit, drawn with the CRT effect and
 * one row per entry of sortedStations. Each row shows the station name, its saved count and any
 * genre, and highlights the station whose name matches curStationState. Tapping a row runs a
 * TuneStationAction built from the shared MutableState holders, so tuning, closing the menu and
 * mode changes reach the caller through those states. invoke must run inside a BoxWithConstraints,
 * since the list height comes from the scope's maxHeight.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.RuntimeShader
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.bradelio.tarv.model.RadioStation
import org.bradelio.tarv.playback.PlaybackConnection

class MainSurfaceBoxContent(
    private val density: Density,
    private val crtState: CrtState,
    private val stationMenuShader: RuntimeShader?,
    private val sortedStations: List<RadioStation>,
    private val savedCounts: Map<String, Int>,
    private val ctx: Context,
    private val playback: PlaybackConnection,
    private val prefs: SharedPreferences,
    private val bottomBarPxState: MutableIntState,
    private val curStationState: MutableState<RadioStation?>,
    private val stationMenuState: MutableState<Boolean>,
    private val modeState: MutableState<OverlayMode>,
    private val showTracksState: MutableState<Boolean>,
    private val suppressTearUntilState: MutableFloatState
) {
    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
        // Reading the state here makes the list height recompose when the bar size changes; for
        // example, 800.dp of maxHeight with a 56.dp bar gives 728.dp, which is clamped down to
        // 420.dp.
        val bottomBarPx: Int = bottomBarPxState.intValue
        // Leave room for the bottom bar, clamped to a usable list height
        val maxH = (scope.maxHeight - with(density) { bottomBarPx.toDp() } - 16.dp).coerceIn(160.dp, 420.dp)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = maxH)
                .background(TarvColors.bg.copy(alpha = TarvDim.MENU)).crt(
                    crtState, stationMenuShader
                )
        ) {
            // No key function is passed, so rows are tracked by position; the content type for
            // each index comes from the matching station.
            items(sortedStations.size, null, ContentTypeAtIndex(NullContentType, sortedStations)) { index ->
                val st = sortedStations[index]
                // Counts are looked up by station name, so a station with no entry shows 0.
                val count = savedCounts[st.name] ?: 0
                // Read per row so that the highlight follows changes to the current station.
                val cur: RadioStation? = curStationState.value
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = remember(ctx, playback, crtState, prefs, st) {
                        TuneStationAction(
                            st, crtState, stationMenuState,
                            ctx, playback, prefs,
                            curStationState, modeState,
                            showTracksState, suppressTearUntilState
                        )
                    }).padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "${st.name}  ($count)${st.genre?.let { "  ·  $it" } ?: ""}", style = if (st.name == cur?.name) {
                            MaterialTheme.typography.bodyLarge.crtText(TarvColors.accent)
                        } else {
                            MaterialTheme.typography.bodyLarge.crtText(TarvColors.onBg)
                        }, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
