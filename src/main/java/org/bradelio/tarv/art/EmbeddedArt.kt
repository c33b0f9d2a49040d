package org.bradelio.tarv.art

import android.content.Context
import android.net.Uri
import coil.ImageLoader

/** Request data for the picture embedded in the audio file at [uri]; EmbeddedArtFetcher reads it. */
data class EmbeddedArt(val uri: Uri)

/**
 * This loader can turn EmbeddedArt data into images and crossfades them in.
 */
fun tarvImageLoader(context: Context): ImageLoader =
    ImageLoader.Builder(context)
        .components { add(EmbeddedArtFetcher.Factory()) }
        .crossfade(true)
        .build()
