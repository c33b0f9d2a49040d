/*
 * A content-type function that gives null for every item, whatever it is.
 */
package org.bradelio.tarv.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
