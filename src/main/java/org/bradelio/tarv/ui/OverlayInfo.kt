/*
 * Snapshot of overlay content, defaulting to IDLE with nothing shown.
 */
package org.bradelio.tarv.ui

data class OverlayInfo(
    val mode: OverlayMode = OverlayMode.IDLE,
    val station: String? = null,
    val artist: String? = null,
    val title: String? = null,
    val coverModel: Any? = null,
)
