package org.bradelio.tarv.ui

// Whether a library album matches a radio-station name on a meaningful token rather than a
// generic word. Tokenize, drop short tokens, common stopwords and bitrate decorations, then any
// overlap means ownership.

// Generic words that don't identify a station.
val STATION_NOISE = setOf(
    "radio", "somafm", "fm", "the", "station", "online",
    "hd", "stream", "www", "com", "net", "main", "global", "mix",
)

/**
 * Example: "Radio Paradise 128k" gives {"paradise"}. "radio" is noise and "128k" is a bitrate.
 */
fun stationTokens(s: String): Set<String> = s.lowercase()
    .replace(Regex("[^a-z0-9]+"), " ")
    .trim()
    .split(" ")
    .filter { it.length >= 3 && it !in STATION_NOISE && !it.matches(Regex("\\d+k?")) }
    .toSet()

// Whether a library album's name belongs to a radio station (shared token). Falls back to a
// case-insensitive name comparison when the station name has no usable tokens.
fun stationOwns(album: String, stationName: String): Boolean {
    val names = stationTokens(stationName)
    // A noise-only name such as "SomaFM" yields no tokens, so only an equal name, ignoring case,
    // counts.
    if (names.isEmpty()) return album.equals(stationName, ignoreCase = true)
    val a = stationTokens(album)
    return names.any { it in a }
}
