/*
 * Keeps one OverlayInfo in a state flow. Writers replace it whole through set, collectors of info
 * see each new distinct value, and current reads it synchronously.
 */
package org.bradelio.tarv.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide holder of the current overlay info. */
object OverlayState {
    private val _info = MutableStateFlow(OverlayInfo())
    val info: StateFlow<OverlayInfo> = _info.asStateFlow()
    fun set(value: OverlayInfo) { _info.value = value }
    fun current(): OverlayInfo = _info.value
}
