/*
 * Runs SignalDetector.start as a command, using the profile stored by configure; execute ignores
 * its AsyncCall and returns null.
 */
package com.syretor.amy.detector.commands

import com.syretor.amy.DetectionProfile
import com.syretor.amy.detector.SignalDetector
import com.syretor.comamdexecutor.AsyncCall
import com.syretor.comamdexecutor.CommandBase

internal class StartDetectionCommand(private val detector: SignalDetector) : CommandBase<Void?>() {

    private var profile: DetectionProfile? = null
    internal fun configure(profile: DetectionProfile) {
        this.profile = profile
    }


    @Throws(Exception::class)
    override fun execute(asyncCall: AsyncCall?): Void? {
        // Throws if configure was never called before execute.
        detector.start(profile!!)
        return null
    }

}
