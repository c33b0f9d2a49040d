package org.bradelio.tarv.model

import android.net.Uri

/** A music file indexed from MediaStore. `station` holds the MediaStore album value. */
data class Track(
    val id: Long,
    val uri: Uri,
    val title: String,
    val artist: String,
    val station: String,
    val durationMs: Long,
    val dateAddedSec: Long,
)
