/*
 * Taps decoded audio for the visualizer in the Media3 chain. onConfigure records channel count and
 * encoding and hands the sample rate to Viz. Each later queueInput converts a view of the buffer
 * into interleaved 16-bit samples for Viz.onPcm, then copies the original bytes to the output
 * unchanged.
 */
package org.bradelio.tarv.viz

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Taps the decoded PCM for the visualizer and passes the audio through untouched.
 */
class TapAudioProcessor : BaseAudioProcessor() {
    private var channels = 2
    private var encoding = C.ENCODING_PCM_16BIT

    /**
     * Returning the input format unchanged makes the output match the input, which the straight
     * byte copy in queueInput relies on.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        channels = inputAudioFormat.channelCount
        encoding = inputAudioFormat.encoding
        Viz.configure(inputAudioFormat.sampleRate)
        return inputAudioFormat   // passthrough
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining <= 0) return

        // Feed the analyzer (peek without consuming)
        val peek = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        when (encoding) {
            C.ENCODING_PCM_16BIT -> {
                val sb = peek.asShortBuffer()
                val shorts = ShortArray(sb.remaining()).also { sb.get(it) }
                // Frames are samples per channel, so 4096 stereo shorts give 2048 frames;
                // coerceAtLeast(1) guards a zero channel count.
                Viz.onPcm(shorts, shorts.size / channels.coerceAtLeast(1), channels)
            }
            C.ENCODING_PCM_FLOAT -> {
                val fb = peek.asFloatBuffer()
                // Float samples are clamped to [-1, 1] and scaled, so 0.5 becomes 16383.
                val shorts = ShortArray(fb.remaining()) { i ->
                    (fb.get(i).coerceIn(-1f, 1f) * 32767f).toInt().toShort()
                }
                Viz.onPcm(shorts, shorts.size / channels.coerceAtLeast(1), channels)
            }
            // other encodings: skip analysis
        }

        // Passthrough output
        val out = replaceOutputBuffer(remaining)
        // put consumes all of inputBuffer, marking the input as processed.
        out.put(inputBuffer)
        out.flip()
    }
}
