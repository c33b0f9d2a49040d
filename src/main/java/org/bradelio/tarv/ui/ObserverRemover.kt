/*
 * Compose effect cleanup that detaches the lifecycle observer from its owner, so the observer
 * stops receiving events after disposal.
 */
package org.bradelio.tarv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemover(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
