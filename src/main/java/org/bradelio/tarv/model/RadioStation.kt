/*
 * One playable stream, with its URL, codec label, and optional genre and icon.
 */
package org.bradelio.tarv.model

data class RadioStation(
    val name: String,
    val url: String,
    val codec: String,
    val genre: String? = null,
    val favicon: String? = null,
)
