/*
 * Unpacks the bundled .milk presets into filesDir/presets once per SET_VERSION and caches a
 * shuffled file list in memory. ensure returns the cache when it is non-empty. Otherwise it
 * re-extracts if the version marker is missing, then lists the directory. allNames maps that same
 * list to bare names.
 */
package org.bradelio.tarv.viz

import android.content.Context
import android.util.Log
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Extracts the bundled preset pack (assets/presets.zip) to filesDir once
 * per preset set version and keeps a shuffled list of the .milk files.
 */
object PresetStore {
    private const val SET_VERSION = 3 // bump to re-extract the bundled set

    @Volatile
    private var presets: List<File> = emptyList()

    fun ensure(context: Context): List<File> {
        // An empty list is never treated as cached, so later calls list the directory again.
        if (presets.isNotEmpty()) return presets
        val dir = File(context.filesDir, "presets")
        val marker = File(dir, ".set_v$SET_VERSION")
        // The marker is created only after the whole zip is copied, so a failed extraction leaves
        // it absent and the next call wipes and retries.
        if (!marker.exists()) {
            dir.deleteRecursively()
            dir.mkdirs()
            runCatching {
                context.assets.open("presets.zip").use { asset ->
                    ZipInputStream(asset.buffered()).use { zin ->
                        var entry = zin.nextEntry
                        while (entry != null) {
                            if (!entry.isDirectory && entry.name.endsWith(".milk", true)) {
                                // Only the base name is kept, so nested folders flatten and
                                // entries sharing a name overwrite each other.
                                val out = File(dir, File(entry.name).name)
                                out.outputStream().use { os ->
                                    zin.copyTo(os, 64 * 1024)
                                }
                            }
                            entry = zin.nextEntry
                        }
                    }
                }
                marker.createNewFile()
            }.onFailure { Log.w("TARV/viz", "распаковка пресетов: ${it.message}") }
        }
        presets = dir.listFiles { f -> f.extension.equals("milk", true) }?.toList().orEmpty().shuffled()
        Log.i("TARV/viz", "пресетов готово: ${presets.size}")
        return presets
    }

    fun allNames(context: Context): List<String> =
        ensure(context).map { it.nameWithoutExtension }
}
