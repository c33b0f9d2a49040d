package org.bradelio.tarv.record

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.IOException

private const val TAG = "TARV/Finalizer"
/** Минимальный размер записи, которая сохраняется как трек. */
private const val MIN_TRACK_BYTES = 200L * 1024

/** Перенос записи в публичный Music/TARV/{Станция}/ через MediaStore с IS_PENDING.
 *  MP3: сначала тег, потом исходный поток.
 *  AAC: ADTS → m4a remux → теги. Имя: «Исполнитель - Трек.ext» через safeName. */
class Finalizer(context: Context) {
    private val resolver = context.contentResolver

    /** title — «Исполнитель - Трек». raw удаляется при любом исходе; true — трек сохранён. */
    fun finalize(raw: File, title: String, station: String, ext: String, favicon: String? = null): Boolean {
        val parsed = parseArtistTitle(title)
        if (raw.length() < MIN_TRACK_BYTES || parsed == null) {
            Log.i(TAG, "[save] отброшен: $title (${raw.length()}b, " +
                (if (parsed == null) "не распарсился" else "короче ${MIN_TRACK_BYTES}b") + ")")
            raw.delete()
            return false
        }
        val (rawArtist, rawTitle) = parsed
        val artist = asciiFold(rawArtist)
        val songTitle = asciiFold(rawTitle)
        val album = asciiFold(station)
        val dirName = safeName(station)            // папка = станция (человеческое имя)
        val isAac = ext == "aac"
        val outExt = if (isAac) "m4a" else "mp3"
        val fileName = "${safeName(artist)} - ${safeName(songTitle)}.$outExt"

        // Обложка скачивается один раз для любого формата.
        // Сначала CoverArt (iTunes/Deezer) по (artist,title), favicon станции — только запасной
        // вариант. Ничего не подошло — трек сохраняется без обложки.
        val match = runCatching { CoverArt.lookup(rawArtist, rawTitle) }.getOrNull()
        // The favicon is also used when a match has no cover URL.
        val coverUrl = match?.coverUrl ?: favicon
        val art = coverUrl?.let { runCatching { CoverArt.download(it) }.getOrNull() }
        // Год бывает только у совпадения из iTunes.
        val year = match?.year

        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, fileName)
            put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, "Music/TARV/$dirName")
            put(MediaStore.Audio.AudioColumns.MIME_TYPE, if (isAac) "audio/mp4" else "audio/mpeg")
            put(MediaStore.Audio.AudioColumns.TITLE, songTitle)
            put(MediaStore.Audio.AudioColumns.ARTIST, artist)
            put(MediaStore.Audio.AudioColumns.ALBUM, album)
            // The item stays pending until IS_PENDING is cleared after the content is fully
            // written.
            put(MediaStore.Audio.AudioColumns.IS_PENDING, 1)
        }
        val uri = runCatching { resolver.insert(collection, values) }.getOrNull()
        // raw is deleted on this path too, keeping the rule that it goes on every outcome.
        if (uri == null) { raw.delete(); Log.w(TAG, "[save] insert null: $fileName"); return false }
        return try {
            if (isAac) {
                // AAC: remux ADTS→m4a во временный файл, затем с тегами и обложкой — в MediaStore.
                val tmp = File(raw.parentFile, "remux_${raw.nameWithoutExtension}.m4a")
                try {
                    if (!AacRemuxer.remux(raw, tmp)) throw IOException("AAC remux не удался")
                    resolver.openOutputStream(uri)?.use {
                        Mp4Meta.writeTagged(tmp, artist, songTitle, album, "radio", year, art, it)
                    } ?: throw IOException("openOutputStream null")
                } finally { tmp.delete() }
            } else {
                // MP3: тег, затем исходный поток как есть
                resolver.openOutputStream(uri)?.use { out ->
                    out.write(Mp3Tagger.buildTag(artist, songTitle, album, "radio", year, art))
                    raw.inputStream().use { it.copyTo(out, 64 * 1024) }
                } ?: throw IOException("openOutputStream null")
            }
            // values is cleared so the update changes only IS_PENDING, which publishes the item.
            values.clear(); values.put(MediaStore.Audio.AudioColumns.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            raw.delete()
            // The label is the match source even if its image failed. "logo" means favicon art
            // with no match.
            val covSrc = match?.source ?: if (art != null) "logo" else "nomatch"
            Log.i(TAG, "[save] + Music/TARV/$dirName/$fileName (${if (art != null) "$covSrc+cover" else covSrc})")
            true
        } catch (e: Exception) {
            // Removes the pending entry so no partial file stays. A failing delete must not skip
            // the cleanup below.
            runCatching { resolver.delete(uri, null, null) }
            raw.delete()
            Log.w(TAG, "[save] ошибка: ${e.message}")
            false
        }
    }

}
