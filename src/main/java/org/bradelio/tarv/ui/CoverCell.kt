/*
 * Draws one library track either as a grid tile or as a list row, chosen by grid. Both layouts
 * share one composable lambda for the cover and one for the text, so only sizing and arrangement
 * differ. When current is true, the cover frame and the title switch to the accent color.
 */
package org.bradelio.tarv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.bradelio.tarv.art.EmbeddedArt
import org.bradelio.tarv.model.Track

/** One library track: its embedded cover (a plain panel when it has none), title and artist; the current one in accent. */
@Composable
fun CoverCell(track: Track, current: Boolean, grid: Boolean, onClick: () -> Unit) {
    // The 2dp border is always drawn, and only its color shows which cell is current.
    val frame = if (current) TarvColors.accent else Color.Transparent
    // The caller's modifier sizes the image, and the title doubles as its content description.
    val cover = @Composable { m: Modifier ->
        AsyncImage(
            EmbeddedArt(track.uri), track.title, m.border(2.dp, frame),
            placeholder = ColorPainter(TarvColors.Panel), error = ColorPainter(TarvColors.Panel),
        )
    }
    val text = @Composable {
        Column {
            val type = MaterialTheme.typography
            Text(track.title, style = type.bodyMedium.crtText(if (current) TarvColors.accent else TarvColors.onBg),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, style = type.bodySmall.crtText(TarvColors.dim), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    if (grid) {
        Column(Modifier.clickable(onClick = onClick).padding(6.dp)) {
            // In a grid the cover is a square as wide as the tile.
            cover(Modifier.fillMaxWidth().aspectRatio(1f))
            text()
        }
    } else {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In a list the cover is a fixed 44dp thumbnail beside the text.
            cover(Modifier.size(44.dp))
            Spacer(Modifier.width(12.dp))
            text()
        }
    }
}
