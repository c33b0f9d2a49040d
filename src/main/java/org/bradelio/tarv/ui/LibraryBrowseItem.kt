package org.bradelio.tarv.ui

import org.bradelio.tarv.model.Track

/*
 * Item content for the LibraryBrowse list: a cover cell that plays the track at its index when clicked.
 */
internal class LibraryBrowseItem(
    private val items: List<Track>,
    private val currentId: String,
    private val onPlay: (Int) -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        val t = items[i]
        // Matches on the id's string form against currentId.
        val current = t.id.toString() == currentId
        // Remembered on onPlay and i, so recomposition reuses one click lambda per index.
        val click = androidx.compose.runtime.remember(onPlay, i) { { onPlay(i) } }
        CoverCell(t, current, false, click)
    }
}
