/*
 * Stations reach the flow only through load, which parses the stored set and sorts it by
 * lowercased name. init must run first: until it sets prefs, add returns without storing anything.
 */
package org.bradelio.tarv.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bradelio.tarv.model.RadioStation

/*
 * User-added radio stations, persisted in SharedPreferences as a string set. Each entry is
 * "name\turl\tcodec". The current list is exposed as a StateFlow.
 */
object UserStations {
    private const val KEY = "user_stations"

    private var prefs: SharedPreferences? = null
    private val _all = MutableStateFlow<List<RadioStation>>(emptyList())
    val all: StateFlow<List<RadioStation>> = _all.asStateFlow()

    fun init(context: Context) {
        // Repeat calls keep the first preferences instance and do not reload.
        if (prefs != null) return
        prefs = context.getSharedPreferences("tarv", Context.MODE_PRIVATE)
        _all.value = load(prefs!!)
    }

    private fun load(p: SharedPreferences): List<RadioStation> =
        p.getStringSet(KEY, emptySet()).orEmpty()
            .mapNotNull {
                val a = it.split("\t")
                if (a.size < 2 || a[1].isBlank()) null
                else RadioStation(a[0].ifBlank { a[1] }, a[1], a.getOrElse(2) { "mp3" }, "custom")
            }
            .sortedBy { it.name.lowercase() }

    fun add(name: String, url: String, codec: String = "mp3") {
        val p = prefs ?: return
        if (url.isBlank()) return
        // Copied into a new set, so the set read from preferences is not changed in place.
        val set = p.getStringSet(KEY, emptySet()).orEmpty().toMutableSet()
        // Identical strings collapse in the set, so an exact repeat stores one entry.
        set.add("${name.ifBlank { url }}\t$url\t$codec")
        p.edit().putStringSet(KEY, set).apply()
        _all.value = load(p)
    }
}
