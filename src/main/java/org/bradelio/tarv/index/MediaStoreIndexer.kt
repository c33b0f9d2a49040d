/*
 * Reads the device's audio MediaStore and turns each row under the Music/TARV/ folder into a
 * Track, newest first. query blocks on the calling thread while it works through the given
 * ContentResolver, and builds a fresh list on each call.
 */
package org.bradelio.tarv.index

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import org.bradelio.tarv.model.Track

class MediaStoreIndexer(private val resolver: ContentResolver) {

    val audioCollection: Uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)

    fun query(): List<Track> {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
        )
        // LIKE with a trailing % matches files directly in Music/TARV/ and in any subfolder, such
        // as Music/TARV/Live/, because % also matches slashes.
        val selection = "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?"
        val selectionArgs = arrayOf("Music/TARV/%")
        val sort = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
        val tracks = mutableListOf<Track>()
        // If the resolver returns no cursor, the method returns an empty list rather than failing;
        // use closes the cursor even when a column lookup throws.
        resolver.query(audioCollection, projection, selection, selectionArgs, sort)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val durationCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val addedCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // Null text columns become empty strings, and the album value is stored as
                // station. The content URI is the collection URI with the row id appended, so id
                // 42 gives the collection path ending in /42.
                tracks += Track(
                    id = id,
                    uri = ContentUris.withAppendedId(audioCollection, id),
                    title = c.getString(titleCol) ?: "",
                    artist = c.getString(artistCol) ?: "",
                    station = c.getString(albumCol) ?: "",
                    durationMs = c.getLong(durationCol),
                    dateAddedSec = c.getLong(addedCol),
                )
            }
        }
        return tracks
    }
}
