// Stand-in for the device's media provider (MediaStore), which Robolectric lacks: audio rows live
// in memory, their files on disk under cacheDir. Tests register it with
// Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
package org.bradelio.tarv.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException

/**
 * Keeps audio rows in an insertion-ordered map and each row's empty file under
 * cacheDir/media-store. A taken display name is renamed with a numbered suffix. query, update and
 * delete read one row by id, or the published rows of the collection. Unlike the platform
 * provider, a selection may only be a single "column LIKE ?" and a sort only one column with
 * optional ASC or DESC; anything else throws IllegalArgumentException. An update never renames or
 * moves a row's file.
 */
class MediaStoreStandIn : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L
    private val root by lazy { File(context!!.cacheDir, "media-store") }

    override fun onCreate() = true

    /** Row id of content://media/{external,external_primary}/audio/media[/id]; null for the collection. */
    private fun id(uri: Uri): Long? {
        val s = uri.pathSegments
        require(s.size in 3..4 && s[0] in VOLUMES && s[1] == "audio" && s[2] == "media") { "Unknown URI: $uri" }
        return s.getOrNull(3)?.toLong()
    }

    /** The row of a row uri (pending or not), or the published rows of the collection matching [where]. */
    private fun select(uri: Uri, where: String?, args: Array<String>?): List<ContentValues> {
        val id = id(uri)
        if (id != null) return listOfNotNull(rows[id])
        val like = where?.let { w ->
            val m = LIKE.matchEntire(w.trim()) ?: throw IllegalArgumentException("Unsupported selection: $w")
            val re = args!![0].map { c -> if (c == '%') ".*" else if (c == '_') "." else Regex.escape("$c") }
            m.groupValues[1] to Regex(re.joinToString(""), RegexOption.IGNORE_CASE)
        }
        return rows.values.filter { r ->
            r.getAsInteger(Media.IS_PENDING) == 0 &&
                (like == null || like.second.matches(r.getAsString(like.first).orEmpty()))
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(id(uri) == null) { "Insert on a row: $uri" }
        val v = ContentValues(values ?: ContentValues())
        val id = nextId++
        val rel = (v.getAsString(Media.RELATIVE_PATH) ?: "Music").trimEnd('/') + "/"
        val name = v.getAsString(Media.DISPLAY_NAME) ?: "audio_$id"
        val base = name.substringBeforeLast('.')
        var file = File(root, rel + name)
        var n = 0 // a taken name gets " (1)", " (2)"... before its extension, as on a device
        while (file.exists()) file = File(root, "$rel$base (${++n})${name.substring(base.length)}")
        file.parentFile!!.mkdirs()
        file.createNewFile()
        v.put(Media._ID, id)
        v.put(Media.DISPLAY_NAME, file.name)
        v.put(Media.RELATIVE_PATH, rel)
        v.put(DATA, file.path)
        if (v.getAsString(Media.TITLE) == null) v.put(Media.TITLE, file.nameWithoutExtension)
        if (v.getAsInteger(Media.IS_PENDING) == null) v.put(Media.IS_PENDING, 0)
        v.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        rows[id] = v
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        var found = select(uri, selection, selectionArgs)
        if (sortOrder != null) {
            val m = SORT.matchEntire(sortOrder.trim()) ?: throw IllegalArgumentException("Unsupported sort: $sortOrder")
            // Ties fall back to _id in the same direction: of rows added in one second the later is newer.
            val key = { r: ContentValues -> r.get(m.groupValues[1]).let { (it as? Number)?.toDouble() ?: it?.toString() } }
            val cmp = compareBy(key, { r: ContentValues -> r.getAsLong(Media._ID) })
            found = found.sortedWith(if (m.groupValues[2].equals("DESC", true)) cmp.reversed() else cmp)
        }
        val cols = projection ?: COLUMNS
        return MatrixCursor(cols).apply { found.forEach { r -> addRow(cols.map { r.get(it) }) } }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val found = select(uri, selection, selectionArgs)
        found.forEach { r -> values?.let { r.putAll(it) } }
        return found.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val found = select(uri, selection, selectionArgs)
        found.forEach { r -> rows.remove(r.getAsLong(Media._ID)); File(r.getAsString(DATA)).delete() }
        return found.size
    }

    @Synchronized
    override fun getType(uri: Uri): String? {
        val id = id(uri) ?: return "vnd.android.cursor.dir/audio"
        return rows[id]?.getAsString(Media.MIME_TYPE)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = synchronized(this) { id(uri)?.let { rows[it] }?.getAsString(DATA) }
            ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    private companion object {
        const val DATA = "_data"
        val VOLUMES = setOf("external", "external_primary")
        val LIKE = Regex("""(\w+)\s+LIKE\s+\?""", RegexOption.IGNORE_CASE)
        val SORT = Regex("""(\w+)(?:\s+(ASC|DESC))?""", RegexOption.IGNORE_CASE)
        val COLUMNS = arrayOf(
            Media._ID, Media.DISPLAY_NAME, Media.RELATIVE_PATH, Media.MIME_TYPE, Media.TITLE, Media.ARTIST,
            Media.ALBUM, Media.IS_PENDING, Media.DURATION, Media.DATE_ADDED, DATA,
        )
    }
}
