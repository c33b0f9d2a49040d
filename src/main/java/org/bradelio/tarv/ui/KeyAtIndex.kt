/*
 * Maps a list index to a key by applying key to that item.
 */
package org.bradelio.tarv.ui

class KeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
