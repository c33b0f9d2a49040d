/*
 * Compose effect cleanup that stops casting, then unregisters the cast controller.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult

class CastDisposer(
    private val cast: CastController,
) : DisposableEffectResult {
    override fun dispose() {
        cast.stop(); cast.unregister()
    }
}
