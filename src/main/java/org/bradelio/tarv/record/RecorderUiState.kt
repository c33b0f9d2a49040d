package org.bradelio.tarv.record

/** Состояние экрана записи. */
data class RecorderUiState(
    val station: String? = null,
    val nowTitle: String? = null,
    val recording: Boolean = false,
    val saved: Int = 0,
    /** Статус записи или null */
    val notice: String? = null,
)
