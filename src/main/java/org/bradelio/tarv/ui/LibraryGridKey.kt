package org.bradelio.tarv.ui

import org.bradelio.tarv.model.Track

/*
 * Item key for the LibraryGrid: hands the index and its track to [key].
 */
internal class LibraryGridKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : ((Int) -> Any) {
    /**
     * An index outside items throws, since items[i] is read first.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
