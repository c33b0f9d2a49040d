/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package org.bradelio.tarv.ui

class ContentTypeAtIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
