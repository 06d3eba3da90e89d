/*
 * Checks settings validation, settings-change events, the licence check and online configuration
 * fetching against an OnlineServer started for each test instance and stopped after each test.
 * Most tests use an Sdk subclass that owns a new AmyComponent, so settings and tokens from one
 * test do not leak into another; the first test uses the global AmyDetector instead. Fetches go
 * through GetOnlineConfigCommand run synchronously on the component's executor, while
 * server.requests records each request as a path followed by its authorization scheme, which lets
 * the tests check the token flow.
 */
package com.syretor.amy

import com.syretor.amy.events.LicenseStateChangedEvent
import com.syretor.amy.events.SettingsChangedEvent
import com.syretor.amy.exceptions.InternalSDKException
import com.syretor.amy.exceptions.InvalidConfigurationException
import com.syretor.amy.exceptions.LicenseException
import com.syretor.amy.exceptions.ServerCallException
import com.syretor.amy.exceptions.SettingsNotDefinedException
import com.syretor.amy.inject.AmyComponent
import com.syretor.amy.online.impl.AmyOnlineApi
import com.syretor.amy.online.impl.AmyOnlineApiHolder
import com.syretor.amy.online.impl.AmyOnlineServiceImpl
import com.syretor.amy.security.LicenseState
import com.syretor.amy.service.ConfigData
import com.syretor.amy.service.command.GetOnlineConfigCommand
import com.syretor.comamdexecutor.Callback
import com.syretor.comamdexecutor.CallbackResult
import com.syretor.eventmanager.EventHandler
import com.syretor.logging.LogLevel
import com.syretor.stubs.OnlineServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.nio.file.Paths
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Settings, licence and online configurations against the online server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    /** The SDK's entry point over a component of its own, so each test starts unconfigured. */
    private class Sdk : AmyDetectorBase() {
        /**
         * Made public so the tests can reach the component's service, verifier, executor, logger
         * and event manager.
         */
        public override val amyComponent = AmyComponent()
        fun configure(settings: Settings) = innerConfigure(settings)
        fun detectorService() = innerGetDetectorService()
        /**
         * Delivers its result through the callback instead of returning it, so callers must poll
         * for it.
         */
        fun onlineConfigs(date: Date, callback: Callback<List<ConfigData>>) = innerGetOnlineConfigs(date, callback)
    }

    /**
     * Created on port 0; the port it ends up on is read back later from server.port for a restart.
     */
    private val server = OnlineServer(0, "user", "secret", Paths.get(OnlineServer.DEFAULT_CONFIGURATIONS)).apply { start() }
    private val licenseStates = CopyOnWriteArrayList<LicenseState>()
    private val licenseHandler = object : EventHandler<LicenseStateChangedEvent> {
        override fun handle(event: LicenseStateChangedEvent) {
            licenseStates.add(event.state)
        }
    }

    /**
     * The defaults are the server's address and the credentials it was started with; the licence
     * handler records every licence state reported.
     */
    private fun settings(url: String = server.url, user: String = "user", password: String = "secret",
                         logLevel: LogLevel = LogLevel.INFO): Settings =
        Settings.Builder.serverUrl(url).credential(user, password).withLicense("", licenseHandler)
            .withLogLevel(logLevel).build()

    private fun configured(settings: Settings = settings()) = Sdk().apply { configure(settings) }

    /**
     * Runs the fetch synchronously and returns its list, or throws the command's error to the
     * caller.
     */
    private fun onlineConfigs(sdk: Sdk, date: Date): List<ConfigData> {
        val command = GetOnlineConfigCommand(sdk.amyComponent.amyOnlineService, sdk.amyComponent.licenseVerifier)
        command.configure(date)
        return sdk.amyComponent.commandExecutor.execute(command)
    }

    /**
     * In the restart test the server has already been stopped before this runs.
     */
    @After
    fun stopServer() = server.stop()

    @Test
    fun configureListsEachBlankSettingAndKeepsValidOnes() {
        val error = assertThrows(InvalidConfigurationException::class.java) {
            AmyDetector.configure(settings(" ", "", " "))
        }
        // All three blank settings are reported together, in this order, rather than only the
        // first.
        assertEquals(listOf("Server URL", "User name", "Password"), error.settings)

        AmyDetector.configure(settings(logLevel = LogLevel.DEBUG))
        // The valid settings are applied after the failed attempt, and the log level from the
        // settings reaches the logger.
        assertTrue(AmyDetector.component.settingsSetter.isSet)
        assertEquals(LogLevel.DEBUG, AmyDetector.component.logger.logLevel)
    }

    @Test
    fun settingsChangesAreToldWithTheSettingsTheyReplace() {
        val sdk = Sdk()
        val changes = CopyOnWriteArrayList<SettingsChangedEvent>()
        // Registered before any configure call, so the very first change is also captured.
        sdk.amyComponent.eventManager.on(SettingsChangedEvent::class.java, object : EventHandler<SettingsChangedEvent> {
            override fun handle(e: SettingsChangedEvent) {
                changes.add(e)
            }
        })
        val first = settings()
        sdk.configure(first)
        sdk.configure(settings(user = "other"))
        // The first configuration has nothing to replace; the second carries the first settings
        // object along with the new user name.
        assertNull(changes[0].oldSettings)
        assertEquals(first, changes[1].oldSettings)
        assertEquals("other", changes[1].settingsHolder.userName)
    }

    @Test
    fun detectorServiceNeedsSettingsThenIsRefusedByTheLicenceServer() {
        val sdk = Sdk()
        // The service is refused before any settings exist.
        assertThrows(SettingsNotDefinedException::class.java) { sdk.detectorService() }

        sdk.configure(settings())
        // With settings, the licence check runs and is refused with state INVALID, reported once
        // to the licence handler.
        assertEquals(LicenseState.INVALID, assertThrows(LicenseException::class.java) { sdk.detectorService() }.state)
        waitUntil { licenseStates.isNotEmpty() }
        assertEquals(listOf(LicenseState.INVALID), licenseStates)
        // A token is requested with Basic authentication first, then the licence is checked with
        // the Bearer token.
        assertEquals(listOf("/api/v1/token Basic", "/api/v1/license Bearer"), server.requests)
    }

    @Test
    fun onlineConfigsAreRefusedWithTheLicenceAndFetchedBehindIt() {
        val sdk = configured()
        val results = CopyOnWriteArrayList<CallbackResult<List<ConfigData>>>()
        sdk.onlineConfigs(Date(0), object : Callback<List<ConfigData>> {
            override fun callback(result: CallbackResult<List<ConfigData>>) {
                results.add(result)
            }
        })
        waitUntil { results.isNotEmpty() }
        // The callback path reports the licence refusal as the result's error.
        assertTrue(results[0].error is LicenseException)

        // Configurations are filtered by update time: at 1760000000000 ms only "phone" is newer,
        // since its update time is 1780000000000 ms; from time 0 all three come back.
        val configs = onlineConfigs(sdk, Date(1760000000000))
        assertEquals(listOf("phone"), configs.map { it.name })
        assertEquals(Date(1780000000000), configs[0].lastUpdate)
        assertEquals("signal phone ring: 440 Hz and 480 Hz", configs[0].content)
        assertEquals(3, onlineConfigs(sdk, Date(0)).size)
        assertEquals("/api/v1/token Basic", server.requests.first())
        // The token is requested once and reused, so every later request, including the licence
        // check, uses Bearer.
        assertEquals(1, server.requests.count { it.startsWith("/api/v1/token") })
        assertTrue(server.requests.drop(1).all { it.endsWith("Bearer") })

        // The fetched configurations are accepted as signals without throwing.
        sdk.amyComponent.amyDetectorService.configureSignals(SignalConfigurator(onlineConfigs(sdk, Date(0))))
    }

    @Test
    fun wrongCredentialsFailAtOnce() {
        val sdk = configured(settings(password = "wrong"))
        // A token refusal is wrapped in InternalSDKException, with the server's invalid_client
        // error in the cause's message.
        val error = assertThrows(InternalSDKException::class.java) { onlineConfigs(sdk, Date(0)) }
        assertTrue(error.cause!!.message!!.contains("invalid_client"))
        // Only the token request is made; nothing is retried and nothing follows it.
        assertEquals(listOf("/api/v1/token Basic"), server.requests)
    }

    @Test
    fun httpErrorIsAServerCallException() {
        val sdk = configured()
        // The first fetch gives the SDK a token.
        onlineConfigs(sdk, Date(0))
        server.stop()
        // a restarted server knows no earlier token
        val restarted = OnlineServer(server.port, "user", "secret", Paths.get(OnlineServer.DEFAULT_CONFIGURATIONS))
        restarted.start()
        try {
            // The kept token is rejected with HTTP 401, which comes back as a ServerCallException
            // carrying that code.
            val error = assertThrows(ServerCallException::class.java) { onlineConfigs(sdk, Date(0)) }
            assertEquals(401, error.errorCode)
        } finally {
            restarted.stop()
        }
    }

    @Test
    fun licenceStatesParseIgnoringCase() {
        // Matching ignores case, and any unknown text such as "expired" becomes INVALID.
        assertEquals(LicenseState.VALID, LicenseState.parse("IsValid"))
        assertEquals(LicenseState.INVALID, LicenseState.parse("isnotvalid"))
        assertEquals(LicenseState.DISABLED, LicenseState.parse("DISABLED"))
        assertEquals(LicenseState.NEW, LicenseState.parse("new"))
        assertEquals(LicenseState.INVALID, LicenseState.parse("expired"))
    }

    @Test
    fun licenceIsSentAsLowercaseSha1WithoutWhitespace() {
        val sent = CopyOnWriteArrayList<Any>()
        // The proxy records the first argument of any API call and throws, so nothing is sent over
        // the network and checkLicense fails with this exception.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AmyOnlineApi::class.java)) { _, _, args ->
            sent.add(args[0]); throw IllegalStateException("not sent")
        } as AmyOnlineApi
        // Only the API lookup is overridden, so the rest of the holder is built from real
        // settings.
        val holder = object : AmyOnlineApiHolder(settings(), Sdk().amyComponent.logger) {
            override fun getAmyOnlineApi() = api
        }
        assertThrows(IllegalStateException::class.java) { AmyOnlineServiceImpl(holder).checkLicense(" a b\nc ") }
        // The expected value is the lowercase hex SHA-1 of the licence with its spaces and newline
        // removed.
        assertEquals(listOf("a9993e364706816aba3e25717850c26c9cd0d89d"), sent)
    }
}
