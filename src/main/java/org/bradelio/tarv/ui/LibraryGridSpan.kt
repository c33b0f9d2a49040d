package org.bradelio.tarv.ui

import org.bradelio.tarv.model.Track

/*
 * Item span for the LibraryGrid: hands the scope, the index and its track to [span].
 */
internal class LibraryGridSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, Track) ->
        androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Track>,
) : ((androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) ->
androidx.compose.foundation.lazy.grid.GridItemSpan) {
    /**
     * items[i] is read before span runs, so an out-of-range index throws and span never sees it.
     */
    override fun invoke(
        s: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, i: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(s, i, items[i])
}
