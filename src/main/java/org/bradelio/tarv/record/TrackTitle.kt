package org.bradelio.tarv.record

import java.text.Normalizer

/**
 * Matches a label plus one of the listed endings, such as "radio.fm". It has no word boundaries,
 * so it also matches inside longer text.
 */
private const val DOMAIN = "[a-z0-9-]+\\.(?:com|net|fm|de|ru|org|io|tv|co|uk|info|biz)"
private val AD_RE = Regex(
    listOf(
        "https?://", "www\\.", "\\b[a-z0-9-]+\\.(com|net|fm|de|ru|org|io|tv|co|uk|info|biz)\\b",
        "\\badvert", "\\brekl", "\\bреклам", "\\bjingle\\b", "\\bcommercial\\b",
        "tune\\s?in", "now playing on", "powered by", "all about \\w+ from",
    ).joinToString("|"), RegexOption.IGNORE_CASE
)

// Fold table: unicode dashes/quotes/ellipsis/bullets/nbsp → ascii.
private val FOLD = mapOf(
    '—' to "-", '–' to "-", '−' to "-",
    '\u2018' to "'", '\u2019' to "'", '´' to "'",
    '\u201c' to "\"", '\u201d' to "\"", '«' to "\"", '»' to "\"",
    '…' to "...", '·' to "-", '•' to "-", '\u00a0' to " ",
)

private fun isCombining(c: Char): Boolean =
    when (Character.getType(c)) {
        Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt() -> true
        else -> false
    }

/** ASCII-fold: unicode dashes/quotes → ascii, NFKD strip combining, ?-replace non-ascii. */
fun asciiFold(s: String?): String {
    // A null input gives "", and an empty input is returned as it is.
    if (s.isNullOrEmpty()) return s ?: ""
    val t = buildString {
        // Folding runs before NFKD because NFKD leaves these dashes and quotes unchanged, so they
        // would otherwise end up as '?'.
        for (ch in s) append(FOLD[ch] ?: ch.toString())
    }
    val nfkd = Normalizer.normalize(t, Normalizer.Form.NFKD)
    // NFKD splits "é" into "e" plus a combining accent, and dropping the mark leaves "e".
    val stripped = StringBuilder().also { sb -> for (ch in nfkd) if (!isCombining(ch)) sb.append(ch) }.toString()
    // Anything outside printable ASCII becomes a single '?'.
    val ascii = buildString { for (ch in stripped) append(if (ch.code in 0x20..0x7E) ch else '?') }
    return ascii.trim()
}

/**
 * Drop one trailing " (domain)" / " [domain]", then cut the title at the first
 * " - " / " — " / " | " separator whose following segment names a domain.
 */
fun cleanTitle(raw: String): String {
    val t = raw.trim()
    // Anchored at the end, so only a bracketed group that closes the string and contains a domain
    // is removed. For example, "Song (radio.fm)" becomes "Song".
    val tail = Regex("""\s*[\(\[][^)\]]*$DOMAIN[^)\]]*[\)\]]\s*$""", RegexOption.IGNORE_CASE)
    var s = t.replace(tail, "")
    val domain = Regex(DOMAIN, RegexOption.IGNORE_CASE)
    // The separator needs whitespace on both sides, so hyphenated names like "Jay-Z" are never
    // cut.
    for (m in Regex("\\s[-—|]\\s").findAll(s)) {
        if (domain.containsMatchIn(s.substring(m.range.last + 1).split(Regex("\\s[-—|]\\s"), limit = 2)[0])) {
            s = s.substring(0, m.range.first)
            break
        }
    }
    return s.trim()
}

/**
 * Parse "Artist - Title" / "Title by Artist".
 * Returns (artist, title) or null if not a track-shaped string.
 */
fun parseArtistTitle(raw: String?): Pair<String, String>? {
    if (raw.isNullOrEmpty()) return null
    val t = cleanTitle(raw)
    // Allowed lengths are 5 to 200 characters, measured after cleaning.
    if (t.length < 5 || t.length >= 201) return null
    // This runs after cleanTitle, so a trailing domain that was already stripped does not reject
    // the title.
    if (AD_RE.containsMatchIn(t)) return null

    when {
        " - " in t || " — " in t -> {
            // With limit 2 the split is at the first separator: "A - B - C" gives ("A", "B - C").
            val parts = t.split(Regex("\\s[-—]\\s"), limit = 2)
            if (parts.size < 2) return null
            val artist = parts[0].trim(); val title = parts[1].trim()
            if (artist.isEmpty() || title.isEmpty()) return null
            return artist to title
        }
        Regex("\\sby\\s", RegexOption.IGNORE_CASE).containsMatchIn(t) -> {
            val sp = Regex("\\sby\\s", RegexOption.IGNORE_CASE).split(t)
            val artist = sp.last().trim()
            // Only the last " by " divides the pair, and earlier occurrences are joined back into
            // the first part.
            val title = sp.dropLast(1).joinToString(" by ").trim()
            if (artist.isEmpty() || title.isEmpty()) return null
            return artist to title
        }
        else -> return null
    }
}

/** Comparison key: lowercase, fold, strip parens/brackets, collapse everything else to single spaces. */
fun normTitle(title: String?): String {
    // If the input does not parse, the raw title is used. A null input gives "".
    val key = parseArtistTitle(title)?.let { "${it.first} ${it.second}" } ?: title ?: ""
    // For example, "Café — Song (Live)" becomes "cafe song".
    return asciiFold(key).lowercase()
        .replace(Regex("\\(.*?\\)|\\[.*?\\]"), " ")
        .replace(Regex("[^0-9a-z]+"), " ")
        .replace(Regex("\\s+"), " ").trim()
}

/** Is this metadata track-shaped (artist + title)? */
fun isTrack(title: String?): Boolean = parseArtistTitle(title) != null

/**
 * Unlike normTitle, this keeps Cyrillic letters.
 */
private fun normWords(s: String?): String =
    (s ?: "").lowercase().replace(Regex("[^0-9a-zа-яё]+"), " ").replace(Regex("\\s+"), " ").trim()

/** Is a candidate just the station's id/jingle mislabelled as a song? */
fun looksLikeStationId(title: String, station: String): Boolean {
    val s = normWords(station); val t = normWords(title)
    // An empty side would be contained in anything, so it returns false.
    if (s.isEmpty() || t.isEmpty() || t.length < 3) return false
    if (s in t || t in s) return true
    val toks = t.split(" ").toSet(); val st = s.split(" ").toSet()
    // For example, "FM Radio One" against station "Radio One FM" has all 3 tokens shared, a ratio
    // of 1.0. A single-token title can match only by containment.
    return toks.size >= 2 && (toks.intersect(st).size.toDouble() / toks.size) >= 0.8
}

/** Filesystem-safe name: slashes, backslashes and control chars become '_', capped at [maxlen]. */
fun safeName(s: String?, maxlen: Int = 120): String {
    // Replaced before folding, which would turn control chars into '?'.
    val folded = asciiFold((s ?: "").replace(Regex("[/\\\\\\x00-\\x1f]"), "_"))
    return folded.trim()
        .replace(Regex("\\s+"), " ")
        .take(maxlen).trimEnd('.', ' ')
        .ifEmpty { "unknown" }
}
