/*
 * Tests DetectionAndroidService, its detection screen and its alerts under Robolectric, using the
 * shared AmyDetector component. Creating the service leads to the licence refusal, so the tests
 * start detection themselves through the start command and hand the component's detector service
 * to the service. They then fire detections by calling the service's private detection handler
 * through reflection. Alerts are observed through shadows: media player data sources for sounds,
 * posted notifications, vibration time and dialogs. @After stops detection and waits for STOPPED,
 * so the next test's start is not refused as already started.
 */
package com.syretor.amy.service

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Process
import android.os.Vibrator
import android.service.notification.StatusBarNotification
import android.widget.Button
import android.widget.TextView
import com.syretor.amy.AmyDetector
import com.syretor.amy.CallManager
import com.syretor.amy.DetectionProfile
import com.syretor.amy.DetectionState
import com.syretor.amy.ProfilesManager
import com.syretor.amy.R
import com.syretor.amy.events.DetectionEvent
import com.syretor.amy.ui.DetectionActivity
import com.syretor.amy.utils.AppSettings
import com.syretor.amy.view
import com.syretor.amy.waitUntil
import com.syretor.amy.wavFile
import com.syretor.eventmanager.EventHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The detection service and its alerts. The licence is refused here: the service's own start of
 * detection fails, so alerts are tried behind it, handing the service the SDK's detector service
 * started by the SDK's StartDetectionCommand, and a detection.
 */
@RunWith(RobolectricTestRunner::class)
class DetectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = AmyDetector.component
    /**
     * Every data source given to a media player is recorded here, so its size counts the alert
     * sounds played.
     */
    private val sounds = CopyOnWriteArrayList<DataSource>()
    /**
     * Getters, so each access reads the current shadow state instead of a snapshot.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val vibrator get() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    init {
        // Each data source gets an empty MediaInfo, which is enough for the player to accept it.
        ShadowMediaPlayer.setMediaInfoProvider { sounds.add(it); ShadowMediaPlayer.MediaInfo() }
        // as on a device, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    /** The service as Android creates it; the licence refusal leaves it without a detector service. */
    private fun createService(): DetectionAndroidService {
        // create runs onCreate, where the licence refusal happens and its notification is posted.
        val service = Robolectric.buildService(DetectionAndroidService::class.java).create().get()
        // Binding to the service from the screen then returns this instance's binder instead of a
        // new service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DetectionAndroidService::class.java), service.onBind(null))
        return service
    }

    /** Behind the licence: the service gets the SDK's detector service, detecting. */
    private fun handDetectorService(service: DetectionAndroidService) {
        // A silent input, so no real detection competes with the ones fired by detect.
        component.audioInputSetter.setAudioInput(component.audioInputSources.getFileAudioInput(wavFile(0).path, true)!!)
        restartDetection()
        // Assigned only after detection is running, which stands in for the step the refused
        // licence skipped.
        service.amyDetectorService = component.amyDetectorService
    }

    private fun restartDetection() {
        // Signals come from the profiles selected in the app, so tags such as doorbell and
        // smoke_alarm match those configurations.
        component.amyDetectorService.configureSignals(ProfilesManager.getInstance(app).selectedConfigurations(app))
        val command = component.startDetectionCommand
        command.configure(DetectionProfile.HIGH)
        component.commandExecutor.execute(command)
        // Needed after each alert, because an alert leaves detection STOPPED.
        waitUntil { component.amyDetectorService.getState() == DetectionState.DETECTING }
    }

    @Suppress("UNCHECKED_CAST")
    private fun detect(service: DetectionAndroidService, tag: String) {
        // Looked up by name, so renaming the field breaks this test at runtime, not at compile
        // time.
        val handler = DetectionAndroidService::class.java.getDeclaredField("onDetectionEventHandler")
            .apply { isAccessible = true }.get(service) as EventHandler<DetectionEvent>
        // The test instance serves as the event source; only the tag affects the alert.
        handler.handle(DetectionEvent(this, tag))
    }

    @After
    fun stopDetection() {
        component.amyDetectorService.stop()
        // Leaves the shared detector stopped, so the next test's start is not refused with
        // DetectionAlreadyStarted.
        waitUntil { component.amyDetectorService.getState() == DetectionState.STOPPED }
    }

    @Test
    fun startButtonStartsTheForegroundServiceAndStopShowsTheBell() {
        val service = createService()
        // the refused licence is told in a notification
        assertTrue(notifications.any { it.extras.getString("android.text")!!.contains("The license is invalid") })

        val screen = Robolectric.buildActivity(DetectionActivity::class.java).setup().get()
        screen.view<Button>(R.id.btn_start_stop).performClick()
        assertEquals("Stop", screen.view<Button>(R.id.btn_start_stop).text)
        // Robolectric records the started service intent without delivering it, so it is passed to
        // onStartCommand by hand below.
        val start = shadowOf(app).allStartedServices.last()
        assertEquals(ForegroundService.ACTION_START_FOREGROUND_SERVICE, start.action)
        // the refused licence left the service without its call manager: it starts all the same
        service.onStartCommand(start, 0, 1)
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("Amy", foreground.extras.getString("android.title"))
        assertEquals(ForegroundService.FOREGROUND_CHANNEL_ID, foreground.channelId)
        waitUntil { true } // the activity is bound

        screen.view<Button>(R.id.btn_start_stop).performClick()
        assertEquals("Start", screen.view<Button>(R.id.btn_start_stop).text)
        // Stopping unbinds the one connection made by the screen.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        val stop = shadowOf(app).allStartedServices.last()
        assertEquals(ForegroundService.ACTION_STOP_FOREGROUND_SERVICE, stop.action)
        // The dialog shown on stop is checked while still open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        service.onStartCommand(stop, 0, 2)
        // The stop action makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun alertShowsTheTextOnScreenOrInANotificationWithSoundAndVibration() {
        val service = createService()
        val screen = Robolectric.buildActivity(DetectionActivity::class.java).setup().get()
        // Starting from the screen binds it to the service, so the alert is shown on screen rather
        // than in a notification.
        screen.view<Button>(R.id.btn_start_stop).performClick()
        handDetectorService(service)

        detect(service, "doorbell")
        waitUntil { screen.findViewById<TextView>(R.id.txv_message) != null }
        assertEquals("The doorbell is ringing", screen.view<TextView>(R.id.txv_message).text)
        // The alert stops detection, which is why restartDetection runs before the next detection.
        assertEquals(DetectionState.STOPPED, component.amyDetectorService.getState())
        assertEquals(1, sounds.size)
        assertEquals(500, vibrator.milliseconds)

        // not bound: a notification, with the custom message, and no sound as set
        service.setCallback(null)
        AppSettings.setCustomAlertMessage(app, "Someone is at the door")
        AppSettings.setPlaySound(app, false)
        AppSettings.setSelectedRepetitionIndex(app, 3)
        restartDetection()
        detect(service, "doorbell")
        assertEquals("Someone is at the door", notifications.last().extras.getString("android.text"))
        // The count stays at one, because sound is turned off in the settings for this alert.
        assertEquals(1, sounds.size)
    }

    @Test
    fun repetitionsAreLimitedByTheSetting() {
        val service = createService()
        handDetectorService(service)
        // Index 1 allows two alerts, so the third detection gives no third sound.
        AppSettings.setSelectedRepetitionIndex(app, 1) // twice
        repeat(3) {
            // Each alert stops detection, so it is restarted before every detection after the
            // first.
            if (component.amyDetectorService.getState() != DetectionState.DETECTING) restartDetection()
            detect(service, "smoke_alarm")
        }
        assertEquals(2, sounds.size)
        // A single notification exists at the end, carrying the smoke alarm text.
        assertEquals("The smoke alarm is sounding", notifications.single().extras.getString("android.text"))
    }

    @Test
    fun callManagerReportsCallsFromTheRingNotificationsOfTheListenerService() {
        val calls = CopyOnWriteArrayList<Boolean>()
        val manager = CallManager(app, object : CallManager.CallManagerListener {
            override fun callInProgress(inProgress: Boolean) {
                calls.add(inProgress)
            }
        })
        val listener = Robolectric.buildService(CallIncomingListenerService::class.java).create().get()
        fun notification(pkg: String, tag: String?) =
            StatusBarNotification(pkg, pkg, 1, tag, 0, 0, Notification(), Process.myUserHandle(), null, 0)
        val ring = notification("com.google.android.talk", "com.google.android.talk:hangouts_ring_notification")
        manager.start()
        // The ring tag from a package other than the ring notification's own is ignored.
        listener.onNotificationPosted(notification("com.example.chat", "com.google.android.talk:hangouts_ring_notification"))
        listener.onNotificationPosted(ring)
        // A removal from the right package but with no tag is ignored as well; only the ring
        // notification's own removal reports the end of the call.
        listener.onNotificationRemoved(notification("com.google.android.talk", null))
        listener.onNotificationRemoved(ring)
        waitUntil { calls.size >= 2 }
        manager.stop()
        listener.onNotificationPosted(ring)
        // Running the looper once more makes sure a report of the ring posted after stop would
        // have arrived before the check.
        waitUntil { true }
        // Only the start and the end of the one call are reported, and nothing is reported after
        // the manager is stopped.
        assertEquals(listOf(true, false), calls)
    }
}
