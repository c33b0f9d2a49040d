/*
 * The same index-to-item adapter, for keys; key must return non-null for every item.
 */
package org.bradelio.tarv.ui

private class ItemKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
