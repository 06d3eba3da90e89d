package com.syretor.audiomanagement.input

import kotlin.experimental.or

/**
 * Wraps raw 16-bit sample bytes; a null array is treated as length 0.
 */
class AudioData(public val dataAsBinary: ByteArray?) {

    /**
     * Returns a byte array with the bytes of each pair swapped.
     *
     * @return data as inverted byte array
     */
    public val dataAsBinaryInverted: ByteArray
        get() {
            // With an odd length the last byte is never copied and stays 0.
            val inverted = ByteArray(dataLength)
            val limit: Int = dataLength / 2
            for (i in 0 until limit) {
                inverted[i shl 1] = dataAsBinary!![(i shl 1) + 1]
                inverted[(i shl 1) + 1] = dataAsBinary!![i shl 1]
            }
            return inverted
        }

    /**
     * translates binary data to short array (first byte of each pair is the high byte)
     *
     * @return data as short array
     */
    public val dataAsShortArray: ShortArray
        get() {
            // Big-endian pairs: bytes 0x12, 0x34 give the short 0x1234. A trailing odd byte is
            // ignored.
            val dataAsShorts = ShortArray(dataLength / 2)
            val limit: Int = dataLength / 2
            for (i in 0 until limit) {
                dataAsShorts[i] = (dataAsBinary!![i * 2].toInt() shl 8 and 0xff00).toShort()
                // Masking with 0xff stops sign extension of the low byte; without it, 0x80 would
                // set all the high bits.
                dataAsShorts[i] = (dataAsShorts[i] or (dataAsBinary!![i * 2 + 1].toInt() and 0xff).toShort())
            }
            return dataAsShorts
        }

    /** data.length counterpart in case data is null */
    public val dataLength: Int
        get() = dataAsBinary?.size ?: 0

}
