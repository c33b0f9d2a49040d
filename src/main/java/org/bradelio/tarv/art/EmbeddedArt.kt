package org.bradelio.tarv.art

import android.content.Context
import coil.ImageLoader

/**
 * This loader can turn EmbeddedArt data into images and crossfades them in.
 */
fun tarvImageLoader(context: Context): ImageLoader =
    ImageLoader.Builder(context)
        .components { add(EmbeddedArtFetcher.Factory()) }
        .crossfade(true)
        .build()
