/*
 * Coil fetcher that reads the picture embedded in an audio file's metadata and hands its bytes to
 * Coil as an in-memory source. The Factory makes one fetcher per EmbeddedArt request. fetch
 * returns null when the file has no picture or reading fails, and leaves mimeType null so the
 * decoder detects the format.
 */
package org.bradelio.tarv.art

import android.media.MediaMetadataRetriever
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import okio.Buffer

class EmbeddedArtFetcher(
    private val data: EmbeddedArt,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(options.context, data.uri)
            val picture = retriever.embeddedPicture ?: return null
            val buffer = Buffer().apply { write(picture) }
            SourceResult(
                source = ImageSource(buffer, options.context),
                mimeType = null,
                dataSource = DataSource.DISK,
            )
        } catch (e: Exception) {
            null
        } finally {
            // Release runs on every path, including the early null return, and runCatching stops a
            // failing release from replacing the result.
            runCatching { retriever.release() }
        }
    }

    class Factory : Fetcher.Factory<EmbeddedArt> {
        override fun create(data: EmbeddedArt, options: Options, imageLoader: ImageLoader): Fetcher =
            EmbeddedArtFetcher(data, options)
    }
}
