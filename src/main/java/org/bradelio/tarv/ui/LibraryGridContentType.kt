package org.bradelio.tarv.ui

import org.bradelio.tarv.model.Track

/*
 * Content type for the LibraryGrid: every item has the same (null) type.
 */
internal class LibraryGridContentType(private val items: List<Track>) : ((Int) -> Any?) {
    /**
     * Reading items[i] makes an out-of-range index throw; otherwise always null.
     */
    override fun invoke(i: Int): Any? { items[i]; return null }
}
