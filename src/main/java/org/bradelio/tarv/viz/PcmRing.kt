package org.bradelio.tarv.viz

/**
 * Fixed ring buffer of recent interleaved stereo PCM frames; mono input
 * is copied to both channels.
 */
class PcmRing(private val capFrames: Int) {
    /**
     * Each frame takes two shorts, and capFrames must be positive or the modulo below divides by
     * zero.
     */
    private val buf = ShortArray(capFrames * 2) // interleaved stereo
    private var widx = 0

    @Synchronized
    fun write(pcm: ShortArray, frames: Int, channels: Int) {
        for (f in 0 until frames) {
            val l = if (channels >= 2) pcm[f * 2] else pcm[f]
            val r = if (channels >= 2) pcm[f * 2 + 1] else l
            buf[widx * 2] = l
            buf[widx * 2 + 1] = r
            // The write index wraps, so older frames are overwritten once the buffer is full.
            widx = (widx + 1) % capFrames
        }
    }

    /**
     * Copies the most recent min(frames, capFrames) frames, oldest-first,
     * into [out] (interleaved). Returns the number of frames actually
     * written. [out] should be at least frames*2 ShortArray.
     */
    @Synchronized
    fun readLatest(out: ShortArray, frames: Int): Int {
        // Until the buffer has filled once, the unwritten slots read back as zeros.
        val n = minOf(frames, capFrames)
        // For example, with capFrames 1024, widx 100 and n 256, reading starts at
        // (100-256+1024)%1024 = 868.
        var idx = (widx - n + capFrames) % capFrames
        for (f in 0 until n) {
            out[f * 2] = buf[idx * 2]
            out[f * 2 + 1] = buf[idx * 2 + 1]
            idx = (idx + 1) % capFrames
        }
        return n
    }
}
