/*
 * Suspends the caller for 450 ms while scale eases from its current value up to 1.6.
 */
package org.bradelio.tarv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun heartBurstAnimation(scale: Animatable<Float, AnimationVector1D>) {
    // Nothing here resets scale, so after this returns it stays at 1.6, and a repeat call starting
    // from 1.6 has no distance to animate.
    scale.animateTo(1.6f, tween(450, easing = FastOutSlowInEasing))
}
