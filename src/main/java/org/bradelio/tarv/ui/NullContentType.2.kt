package org.bradelio.tarv.ui

/**
 * Gives every item the same null content type, so all rows are treated as one reusable kind.
 */
val NullContentType: (Any?) -> Nothing? =
    { _: Any? -> null as Nothing? }
