/*
 * Plays predefined vibration effects under gestures. tick and like only pick the effect. play
 * finds the default vibrator and does nothing when there is none or when vibrate throws.
 */
package org.bradelio.tarv.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Тактильные импульсы под жестами: тик на переключение, более
 * выразительный щелчок на «нравится».
 */
object Haptics {

    fun tick(ctx: Context) = play(ctx, VibrationEffect.EFFECT_TICK)

    fun like(ctx: Context) = play(ctx, VibrationEffect.EFFECT_HEAVY_CLICK)

    private fun play(ctx: Context, effect: Int) {
        val vib = vibrator(ctx) ?: return
        if (!vib.hasVibrator()) return
        runCatching { vib.vibrate(VibrationEffect.createPredefined(effect)) }
    }

    private fun vibrator(ctx: Context): Vibrator? {
        // The safe cast yields null when the service is missing or of another type, which play
        // treats as having no vibrator.
        val mgr = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        return mgr?.defaultVibrator
    }
}
