/*
 * Gates use of the library on a license by pairing a local native check with a cached,
 * asynchronous online check. verifyLicense first runs nativeDetectorWrapper.verifyLicense on the
 * configured license and password. If that passes, it starts an online validation of the license
 * hash. If it fails, it asks the service for a new license. Callbacks store the answer in
 * onlineValidation, install any new license through settingsSetter, and report changes as
 * LicenseStateChangedEvent. The cache stays in force until the license, user name, password or
 * server URL differ from the snapshot in lastSettings. validatingOnline blocks a second request
 * while one is pending.
 */
package com.syretor.amy.security

import com.syretor.amy.Settings
import com.syretor.amy.events.LicenseStateChangedEvent
import com.syretor.amy.exceptions.InvalidConfigurationException
import com.syretor.amy.exceptions.LicenseException
import com.syretor.amy.jni.NativeDetectorWrapper
import com.syretor.amy.online.AmyOnlineService
import com.syretor.amy.online.CheckLicenseResult
import com.syretor.amy.security.commands.ValidateLicenseCommand
import com.syretor.amy.service.SettingsSetter
import com.syretor.comamdexecutor.Callback
import com.syretor.comamdexecutor.CallbackResult
import com.syretor.comamdexecutor.CommandExecutor
import com.syretor.eventmanager.EventManager

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Formatter

class LicenseVerifier(
        private val settings: Settings,
        private val commandExecutor: CommandExecutor,
        private val eventManager: EventManager,
        private val amyOnlineService: AmyOnlineService,
        private val settingsSetter: SettingsSetter,
        private val nativeDetectorWrapper: NativeDetectorWrapper) {
    /**
     * Last online answer; null means no answer yet or the settings changed since. Executor
     * callbacks write it, and only verifyLicense is synchronized.
     */
    internal var onlineValidation: LicenseState? = null
    private var lastSettings: LicenseVerificationSettings? = null
    /**
     * Set when a request starts and cleared at the end of its callback, whether or not the request
     * succeeded.
     */
    private var validatingOnline: Boolean = false

    @Synchronized
    @Throws(LicenseException::class)
    fun verifyLicense() {
        val license = settings.license
        val password = settings.password

        // An empty license skips the native check. For a locally valid license, the first call (or
        // a call after a settings change) only starts the online check and returns without
        // throwing; later calls throw if the cached state is not VALID.
        if (license.isNotEmpty() && nativeDetectorWrapper.verifyLicense(license, password)) {
            if (!validatingOnline) {
                if (onlineValidation == null || settingsChanged())
                    verifyLicenseOnline()
                else if (onlineValidation != LicenseState.VALID)
                    throw LicenseException(onlineValidation!!)
            }

        } else {
            // A local failure always ends in a throw. A new-license request starts only when none
            // is pending and there is no cached answer for the current settings; until one
            // arrives, the state thrown is INVALID.
            if (!validatingOnline && (onlineValidation == null || settingsChanged()))
                getNewLicense()
            if (onlineValidation == null)
                throw LicenseException(LicenseState.INVALID)
            else
                throw LicenseException(onlineValidation!!)

        }
    }

    /**
     * On a mismatch this also clears the cached answer, so the caller's null test and the next
     * verification both see a fresh state.
     */
    private fun settingsChanged(): Boolean {
        if (lastSettings == null)
            return true

        if (!lastSettings!!.equalsTo(settings)) {
            onlineValidation = null
            return true
        }

        return false
    }

    private fun verifyLicenseOnline() {
        validatingOnline = true

        // The snapshot is taken before sending, so edits made while the request runs count as a
        // change on the next call.
        lastSettings = LicenseVerificationSettings(settings)

        val command = ValidateLicenseCommand(amyOnlineService)
        // Only the SHA-1 hex of the license leaves the process; if hashing throws, an empty string
        // is sent.
        command.configure(sha1(settings.license))
        commandExecutor.executeAsync(command, object : Callback<CheckLicenseResult> {
            override fun callback(result: CallbackResult<CheckLicenseResult>) {
                if (result.isSuccess) {
                    val state = result.result!!.state
                    val license = result.result!!.license

                    onlineValidation = state

                    // NEW with a license installs it, NEW without one is stored and reported as
                    // INVALID, and VALID raises no event. A failed request leaves onlineValidation
                    // untouched, so a null cache makes the next call retry.
                    if (state == LicenseState.NEW)
                        if (!license.isNullOrEmpty())
                            onNewLicenseRetrieved(license!!)
                        else {
                            onlineValidation = LicenseState.INVALID
                            eventManager.trigger(LicenseStateChangedEvent(this@LicenseVerifier, null, LicenseState.INVALID))
                        }
                    else if (state != LicenseState.VALID)
                        eventManager.trigger(LicenseStateChangedEvent(this@LicenseVerifier, null, state))
                }
                validatingOnline = false
            }
        })
    }

    private fun sha1(license: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            digest.reset()
            // Removing whitespace makes "AB CD" and "ABCD" hash the same.
            val input = license.replace("\\s".toRegex(), "")
            digest.update(input.toByteArray(charset("UTF-8")))
            val sha1hash = digest.digest()
            return byteToHex(sha1hash)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return ""
    }

    private fun byteToHex(hash: ByteArray): String {
        val formatter = Formatter()
        for (b in hash) {
            // Formatter prints a negative Byte in its 8-bit form, so each byte yields exactly two
            // characters: -1 gives "ff" and 10 gives "0a". A 20-byte SHA-1 digest therefore gives
            // 40 characters.
            formatter.format("%02x", b)
        }
        val result = formatter.toString()
        formatter.close()
        return result
    }

    private fun getNewLicense() {
        validatingOnline = true

        val command = ValidateLicenseCommand(amyOnlineService)
        // Passing null sends no license hash. Unlike verifyLicenseOnline, a VALID answer here also
        // fires an event, and a failed request fires INVALID without changing onlineValidation.
        command.configure(null)
        commandExecutor.executeAsync(command, object : Callback<CheckLicenseResult> {
            override fun callback(result: CallbackResult<CheckLicenseResult>) {
                if (result.isSuccess) {
                    val state = result.result!!.state
                    val license = result.result!!.license
                    onlineValidation = state

                    if (state == LicenseState.NEW)
                        if (!license.isNullOrEmpty())
                            onNewLicenseRetrieved(license!!)
                        else {
                            onlineValidation = LicenseState.INVALID
                            eventManager.trigger(LicenseStateChangedEvent(this@LicenseVerifier, null, LicenseState.INVALID))
                        }
                    else
                        eventManager.trigger(LicenseStateChangedEvent(this@LicenseVerifier, null, state))
                } else
                    eventManager.trigger(LicenseStateChangedEvent(this@LicenseVerifier, null, LicenseState.INVALID))
                validatingOnline = false
            }
        })
    }

    private fun onNewLicenseRetrieved(license: String) {
        // VALID is set before installing, so verifyLicense stops throwing even if initialize
        // fails. In that case lastSettings keeps the old snapshot, and a later comparison flags a
        // change.
        onlineValidation = LicenseState.VALID
        val newSettings = buildSettings(license)

        try {
            settingsSetter.initialize(newSettings)
            lastSettings = LicenseVerificationSettings(newSettings)
        } catch (e: InvalidConfigurationException) {
            e.printStackTrace()
        }

        eventManager.trigger(LicenseStateChangedEvent(this, license, LicenseState.NEW))
    }

    /**
     * Copies the server URL, credentials, event handler, audio input and log level from the
     * current settings, replacing only the license.
     */
    private fun buildSettings(license: String): Settings {
        val settingsBuilder = Settings.Builder.serverUrl(settings.serverURL).credential(settings.userName, settings.password)
        val audioInputBuilder = settingsBuilder.withLicense(license, settings.licenseEventHandler)

        if (settings.audioInput != null)
            audioInputBuilder.withAudioInput(settings.audioInput!!)

        return audioInputBuilder.withLogLevel(settings.logLevel).build()
    }

    /**
     * Holds the four fields whose change invalidates the cached answer; other settings, such as
     * the log level, never trigger a recheck.
     */
    private class LicenseVerificationSettings(val license: String,
                                              val userName: String,
                                              val password: String,
                                              val serverURL: String) {
        constructor(settings: Settings) : this(settings.license,
                settings.userName,
                settings.password,
                settings.serverURL) {
        }

        fun equalsTo(settings: Settings): Boolean {
            return this.license == settings.license &&
                    this.userName == settings.userName &&
                    this.password == settings.password &&
                    this.serverURL == settings.serverURL
        }
    }
}
