package org.bradelio.tarv.net.icy

/**
 * Audio.data is the stream's shared buffer, valid only until the next read.
 */
interface IcyEvent {
    /** Сырой аудио-блок между метаблоками; значимы первые [len] байт [data]. */
    class Audio(val data: ByteArray, val len: Int) : IcyEvent
    /** Смена трека. null — метаблок без StreamTitle или с пустым названием. */
    class Title(val title: String?) : IcyEvent
}
