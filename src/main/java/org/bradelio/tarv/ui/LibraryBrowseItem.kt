package org.bradelio.tarv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.bradelio.tarv.model.Track

/*
 * Item content for the LibraryBrowse list: a cover cell that plays the track at its index when clicked.
 */
internal class LibraryBrowseItem(
    private val items: List<Track>,
    private val currentId: String,
    private val onPlay: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        // Matches on the id's string form against currentId.
        val current = t.id.toString() == currentId
        // Remembered on onPlay and i, so recomposition reuses one click lambda per index.
        val click = remember(onPlay, i) { { onPlay(i) } }
        CoverCell(t, current, false, click)
    }
}
