package org.bradelio.tarv.viz

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * On-device DSP for the reactive audio:
 *  - 3 IIR bands (bass ~0-120Hz, mid ~120Hz-1.2kHz, treble above ~2.8kHz)
 *    with fixed cutoffs
 *  - asymmetric envelope followers (fast attack / slow release) for calm
 *    motion instead of twitchy frame-to-frame jitter
 *  - adaptive beat detector (rolling mean + k*mean deviation on the bass band flux)
 * Pure Kotlin, no dependencies. The fields read from other threads are
 * @Volatile (Double isn't atomic on its own).
 */
class AudioAnalyzer(sampleRate: Int = 44100) {

    /**
     * These are written under the lock in tick and read elsewhere without it.
     */
    @Volatile var bass = 0.0; private set
    @Volatile var mid = 0.0; private set
    @Volatile var bright = 0.0; private set
    @Volatile var loud = 0.0; private set
    @Volatile var loudSlow = 0.0; private set
    @Volatile var pulse = 0.0; private set
    @Volatile var beats = 0; private set

    // one-pole lowpass coefficients for the three crossovers
    private val aBass = 1.0 - Math.exp(-TAU * 120.0 / sampleRate)
    /**
     * For example, at 44100 Hz, aBass = 1 - exp(-2π·120/44100) ≈ 0.017 per sample.
     */
    private val aMid = 1.0 - Math.exp(-TAU * 1200.0 / sampleRate)
    private val aTreb = 1.0 - Math.exp(-TAU * 2800.0 / sampleRate)
    // DC-blocking highpass state
    private var x1 = 0.0
    private var y1 = 0.0
    // filter states
    private var lpA = 0.0; private var lpB = 0.0; private var lpM = 0.0; private var lpT = 0.0
    // accumulators over the current envelope window
    private var sBass = 0.0; private var sMid = 0.0; private var sTreb = 0.0; private var sFull = 0.0
    private var n = 0
    // slowly-decaying peak trackers for normalization
    private var pkB = 0.0; private var pkM = 0.0; private var pkT = 0.0; private var pkF = 0.0
    // beat detector state
    private var bassPrev = 0.0
    private var mu = 0.0; private var dev = 0.0
    private var framesSinceBeat = 0

    /**
     * feed and tick share the lock so tick never resets the accumulators halfway through a feed.
     */
    @Synchronized
    fun feed(pcm: ShortArray, frames: Int, channels: Int) {
        for (f in 0 until frames) {
            // Stereo input is interleaved, and (L+R)/65536 both averages the channels and scales
            // the result to about ±1.
            val s: Double = if (channels >= 2) {
                (pcm[f * 2].toDouble() + pcm[f * 2 + 1].toDouble()) / 65536.0
            } else {
                pcm[f].toDouble() / 32768.0
            }
            // DC-blocking pre-filter
            val y = (s - x1) + 0.999 * y1
            x1 = s; y1 = y
            lpA += (y - lpA) * aBass
            lpB += (lpA - lpB) * aBass            // second pole for a steeper cut
            lpM += (y - lpM) * aMid
            val mLow = lpM
            lpT += (y - lpT) * aTreb
            // Treble is whatever remains above the 2800 Hz lowpass.
            val tHigh = y - lpT

            val bassBand = lpB
            val midBand = mLow - lpB              // keep mid strictly above the bass band
            sBass += bassBand * bassBand
            sMid += midBand * midBand
            sTreb += tHigh * tHigh
            sFull += y * y
            n++
        }
    }

    /** Advances the envelopes by dt seconds. */
    @Synchronized
    fun tick(dt: Double) {
        var rB = 0.0; var rM = 0.0; var rT = 0.0; var rF = 0.0
        var brightRaw = 0.0
        // With no samples since the last tick, the targets stay 0, the envelopes release toward
        // zero, and the beat detector does not advance.
        if (n > 0) {
            val rmsB = sqrt(sBass / n)
            val rmsM = sqrt(sMid / n)
            val rmsT = sqrt(sTreb / n)
            val rmsF = sqrt(sFull / n)
            sBass = 0.0; sMid = 0.0; sTreb = 0.0; sFull = 0.0; n = 0

            // decaying peak keeps the bars vertically expressive
            // across quiet passages and loud ones
            val peakRate = 0.9995
            // Each peak decays by 0.9995 per tick, so after 1000 quieter ticks it is about 0.61 of
            // its value.
            pkB = maxOf(rmsB, pkB * peakRate)
            pkM = maxOf(rmsM, pkM * peakRate)
            pkT = maxOf(rmsT, pkT * peakRate)
            pkF = maxOf(rmsF, pkF * peakRate)

            // The 1e-6 avoids dividing by zero on silence.
            rB = clamp(rmsB / (pkB + 1e-6))
            rM = clamp(rmsM / (pkM + 1e-6))
            rT = clamp(rmsT / (pkT + 1e-6))
            // x/(x+1) with x = 3·rms capped at 1.4 keeps rF within [0, 0.583], so rms 0.1 gives
            // 0.23.
            rF = (rmsF * 3.0).coerceIn(0.0, 1.4).let { it / (it + 1.0) }

            // This approaches 1 when treble dominates bass, and the 0.001 guards the all-zero
            // case.
            brightRaw = rT / (rB + rT + 0.001)

            // --- adaptive beat on bass-band half-wave-rectified flux ---
            val flux = maxOf(0.0, rmsB - bassPrev)
            bassPrev = rmsB
            mu += (flux - mu) * 0.02
            dev += (abs(flux - mu) - dev) * 0.02
            // The 0.0015 floor keeps near-silent noise from crossing the threshold.
            val thr = mu + 1.3 * dev + 0.0015
            // This requires at least 7 ticks between beats, and loud here is still the value from
            // the previous tick.
            if (flux > thr && framesSinceBeat >= 7 && loud > 0.05) {
                framesSinceBeat = 0
                beats += 1
                // Strength is the relative excess over the threshold, and pulse only rises here,
                // capped at 1.
                val strength = ((flux - thr) / (thr + 1e-6)).coerceIn(0.0, 1.5)
                pulse = maxOf(pulse, minOf(strength, 1.0))
            } else {
                framesSinceBeat += 1
            }
        }

        // asymmetric envelope followers: fast attack, slow release
        loud = ar(loud, rF, 0.07, 0.45, dt)
        loudSlow = ar(loudSlow, rF, 2.0, 4.0, dt)
        bass = ar(bass, rB, 0.012, 0.20, dt)
        mid = ar(mid, rM, 0.08, 0.40, dt)
        bright = ar(bright, brightRaw, 0.25, 0.80, dt)

        // A full pulse of 1 falls linearly to 0 in 160 ms.
        pulse = maxOf(0.0, pulse - dt / 0.16)      // beat flash decays over ~160ms
    }

    /** attack-release smoothing step with time-based rate */
    private fun ar(cur: Double, tgt: Double, tA: Double, tR: Double, dt: Double): Double {
        // A rising target uses the attack time and a falling one uses the release time.
        val tau = if (tgt > cur) tA else tR
        // Because the step is time-based, it does not depend on the tick rate, so dt = 1/60 s with
        // tau = 0.2 gives a ≈ 0.08.
        val a = 1.0 - Math.exp(-dt / tau)
        return cur + (tgt - cur) * a
    }

    private fun clamp(x: Double) = x.coerceIn(0.0, 1.0)

    companion object {
        private const val TAU = 6.283185307179586
    }
}
