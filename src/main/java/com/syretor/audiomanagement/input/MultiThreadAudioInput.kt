package com.syretor.audiomanagement.input

/** Interface to indicate that audio input supports multi-threaded processing. */
public interface MultiThreadAudioInput {
    /**
     * Whether recorded chunks are processed on separate threads rather than the recorder thread.
     */
    public fun setProcessRecordedDataMultiThread(processRecordedDataMultiThread: Boolean)
    public fun getProcessRecordedDataMultiThread(): Boolean
}
