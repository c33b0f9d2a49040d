/*
 * Declares the calls into the loaded projectm_jni library; the handle returned by create is passed
 * to the per-instance calls until destroy releases it.
 */
package org.bradelio.tarv.viz

/**
 * Thin JNI bridge to libprojectm_jni.
 */
object NativeBridge {
    init {
        System.loadLibrary("projectm_jni")
    }

    external fun create(): Long
    external fun destroy(handle: Long)
    external fun setWindowSize(handle: Long, w: Int, h: Int)
    external fun loadPreset(handle: Long, path: String, smooth: Boolean)
    external fun addPcmInt16(handle: Long, pcm: ShortArray, frames: Int, channels: Int)
    external fun renderFrame(handle: Long)
    external fun consumePresetFailed(): Boolean
}
