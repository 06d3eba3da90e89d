package com.syretor.amy

import com.syretor.amy.events.LicenseStateChangedEvent
import com.syretor.amy.exceptions.InvalidConfigurationException
import com.syretor.eventmanager.EventHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmyDetectorTest {

    private val licenseHandler = object : EventHandler<LicenseStateChangedEvent> {
        override fun handle(event: LicenseStateChangedEvent) {}
    }

    private fun settings(url: String, user: String, password: String): Settings =
        Settings.Builder.serverUrl(url).credential(user, password).withLicense("", licenseHandler).build()

    @Test
    fun configureNamesBlankUserNameAndAcceptsFullSettings() {
        val error = assertThrows(InvalidConfigurationException::class.java) {
            AmyDetector.configure(settings("http://localhost:1/", " ", "secret"))
        }
        assertEquals(listOf("User name"), error.settings)

        AmyDetector.configure(settings("http://localhost:1/", "user", "secret"))
    }
}
