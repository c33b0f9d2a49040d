/*
 * Looks up cover art by the pair's first and second strings, giving null when the lookup finds
 * nothing.
 */
package org.bradelio.tarv.ui

import org.bradelio.tarv.record.CoverArt

internal suspend fun lookupCoverUrl(q: Pair<String, String>): String? {
    val info = CoverArt.lookup(q.first, q.second) ?: return null
    return info.coverUrl
}
