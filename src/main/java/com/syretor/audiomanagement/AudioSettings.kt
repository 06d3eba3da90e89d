/*
 * Exposes the selected audio input and output, each possibly null, and whether system volume is
 * adjusted automatically.
 */
package com.syretor.audiomanagement

import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.output.AudioOutput

interface AudioSettings {

    fun getAudioInput(): AudioInput?

    fun getAudioOutput(): AudioOutput?

    fun getAutoAdjustSystemVolume(): Boolean

}
