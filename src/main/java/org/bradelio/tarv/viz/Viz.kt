/*
 * Holds the shared audio analyzer and PCM ring. The audio processor calls configure and onPcm, the
 * renderer reads both, and an optional debug ticker logs analysis values from a background
 * coroutine.
 */
package org.bradelio.tarv.viz

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * App-wide singleton that audio PCM is fed into and the visualizer reads from.
 */
object Viz {
    @Volatile var analyzer: AudioAnalyzer = AudioAnalyzer(44_100)
        private set

    val pcmRing = PcmRing(16384)

    private var sampleRate = 44_100

    @Synchronized fun configure(sr: Int) {
        if (sr != sampleRate && sr > 0) {
            sampleRate = sr
            analyzer = AudioAnalyzer(sr)
            Log.i(TAG, "configure sampleRate=$sr")
        }
    }

    /** Called from the AudioProcessor with interleaved 16-bit samples. */
    fun onPcm(pcm: ShortArray, frames: Int, channels: Int) {
        // Each chunk goes both to the analyzer and into the ring, from which the renderer drains
        // the latest samples.
        analyzer.feed(pcm, frames, channels)
        pcmRing.write(pcm, frames, channels)
    }

    // --- Debug ticker so analysis shows in logcat
    private val scope = CoroutineScope(Dispatchers.Default)
    private var ticker: Job? = null

    fun startDebugTicker() {
        if (ticker != null) return
        ticker = scope.launch {
            var n = 0
            while (isActive) {
                // A local copy keeps one analyzer for the whole iteration even if configure swaps
                // it meanwhile.
                val analyzer = analyzer
                analyzer.tick(1.0 / 30.0)           // 30 Hz
                if (++n % 30 == 0 && analyzer.loud > 0.01) {
                    Log.i(TAG, "loud=%.2f bass=%.2f mid=%.2f bright=%.2f pulse=%.2f beats=%d"
                        .format(analyzer.loud, analyzer.bass, analyzer.mid, analyzer.bright,
                                analyzer.pulse, analyzer.beats))
                }
                // Sleeping 33 ms gives roughly the 30 Hz that matches the tick step, so the log
                // fires about once a second.
                delay(33)
            }
        }
    }

    const val TAG = "TARV/viz"
}
