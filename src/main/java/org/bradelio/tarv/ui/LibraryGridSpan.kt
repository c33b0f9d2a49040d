package org.bradelio.tarv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import org.bradelio.tarv.model.Track

/*
 * Item span for the LibraryGrid: hands the scope, the index and its track to [span].
 */
internal class LibraryGridSpan(
    private val span: (LazyGridItemSpanScope, Int, Track) -> GridItemSpan,
    private val items: List<Track>,
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    /**
     * items[i] is read before span runs, so an out-of-range index throws and span never sees it.
     */
    override fun invoke(s: LazyGridItemSpanScope, i: Int): GridItemSpan = span(s, i, items[i])
}
