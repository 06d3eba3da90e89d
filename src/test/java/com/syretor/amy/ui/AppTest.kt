/*
 * Robolectric tests that build the app's activities and drive them through clicks, spinner
 * selections and permission answers. They then check what the activities show, which activities
 * they start, and what AppSettings and ProfilesManager hold afterwards. Results that may arrive
 * later are polled for with waitUntil rather than assumed done. The permission test shares
 * AmyDetector.component across its steps, so each step sets a context through contextSetter before
 * making a request on its own thread and feeding the answer back.
 */
package com.syretor.amy.ui

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import com.syretor.amy.AmyDetector
import com.syretor.amy.ProfilesManager
import com.syretor.amy.R
import com.syretor.amy.utils.AppSettings
import com.syretor.amy.view
import com.syretor.amy.waitUntil
import com.syretor.audiomanagement.input.exceptions.PermissionDeniedException
import com.syretor.audiomanagement.input.exceptions.PermissionRequiredInSynchronousMethodException
import com.syretor.audiomanagement.security.impl.PermissionHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS

/**
 * The app's screens, used as a user does.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * AppSettings reads and writes through this application, and activities started from outside
     * an activity are recorded on its shadow, which is where the splash and SDK hand-overs are
     * looked for.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun detectionScreen() = Robolectric.buildActivity(DetectionActivity::class.java).setup().get()

    /**
     * Reads the centre pixel of the profile image's bitmap, e.g. (50, 50) of a 100 by 100 bitmap,
     * so a test can tell the selected profile by colour; the cast throws if the image is no
     * BitmapDrawable.
     */
    private fun profileColor(activity: Activity): Int {
        val bitmap = (activity.view<ImageView>(R.id.img_profile).drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    /**
     * nextStartedActivity hands back the oldest recorded start and removes it, so the call after a
     * click sees that click's intent and not an earlier one.
     */
    private fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun launchOpensTheDetectionScreenWhoseButtonsOpenTheSettings() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        // Each poll consumes a recorded intent, so it is kept in next; the !! below holds because
        // the loop ends only once next is set.
        waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(DetectionActivity::class.java.name, next!!.component!!.className)

        val controller = Robolectric.buildActivity(DetectionActivity::class.java, next).setup()
        // turned, the screen keeps its one detection fragment
        val screen = controller.recreate().get()
        // recreate() destroys the activity and builds a new one from its saved state; the fragment
        // manager must still hold exactly one fragment.
        assertEquals(1, screen.supportFragmentManager.fragments.size)
        assertEquals(Color.rgb(239, 108, 0), profileColor(screen))
        assertNotNull(screen.view<ImageView>(R.id.img_bell).drawable)
        assertEquals("Start", screen.view<Button>(R.id.btn_start_stop).text)
        screen.view<ImageView>(R.id.btn_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted(screen).component!!.className)
        screen.view<ImageView>(R.id.btn_about).performClick()
        assertEquals(AboutSettingsActivity::class.java.name, nextStarted(screen).component!!.className)
    }

    /** The SDK's request for the microphone, made from another thread, as the microphone input makes it. */
    private fun requestMicrophone() =
        FutureTask { AmyDetector.component.permissionValidator.requestPermissions(RECORD_AUDIO) }.also { Thread(it).start() }

    @Test
    fun microphonePermissionIsAskedOfTheScreenAndItsAnswerRelayedToTheSdk() {
        AmyDetector.component.contextSetter.setContext(detectionScreen())
        // Called straight from the test thread, the request throws at once, which is why every
        // later request runs in a FutureTask on its own thread.
        assertThrows(PermissionRequiredInSynchronousMethodException::class.java) {
            AmyDetector.component.permissionValidator.requestPermissions(RECORD_AUDIO)
        }

        for (answer in listOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
            val screen = detectionScreen()
            AmyDetector.component.contextSetter.setContext(screen)
            val request = requestMicrophone()
            waitUntil { shadowOf(screen).lastRequestedPermission != null }
            val asked = shadowOf(screen).lastRequestedPermission
            assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList())
            // Robolectric gives no answer by itself, so the test delivers the user's answer to the
            // screen with the request code and permissions the screen asked with.
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
            if (answer == PERMISSION_DENIED) {
                // FutureTask.get wraps the worker's exception in an ExecutionException, whose
                // cause must be the denial; the ten second limit turns a lost answer into a
                // failure instead of a hang.
                val denied = assertThrows(ExecutionException::class.java) { request.get(10, SECONDS) }.cause as PermissionDeniedException
                assertEquals(listOf(RECORD_AUDIO), denied.permissions)
                assertTrue(screen.isFinishing)
            } else {
                request.get(10, SECONDS)
                assertFalse(screen.isFinishing)
            }
        }

        // no activity at hand: the SDK's own permission screen asks, and hands the answer back
        AmyDetector.component.contextSetter.setContext(app)
        // With the application as context there is no activity to ask, so the SDK must start its
        // own activity to put the question.
        val request = requestMicrophone()
        val helperClass = PermissionHelper.PermissionRequestActivity::class.java
        var started: Intent? = null
        // Intents for other activities are consumed and dropped while polling for the helper's.
        waitUntil { started = shadowOf(app).nextStartedActivity; started?.component?.className == helperClass.name }
        val helper = Robolectric.buildActivity(helperClass, started).setup()
        // left and come back to while the question is open: it is not asked again
        helper.pause().stop().restart().start().resume()
        val asked = shadowOf(helper.get()).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList())
        helper.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        waitUntil { request.isDone }
        request.get()
        assertTrue(helper.get().isFinishing)
        helper.destroy() // the SDK no longer takes it for the resumed activity

        // a granted permission is not asked again, and a denial names the permission denied
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val screen = detectionScreen()
        AmyDetector.component.contextSetter.setContext(screen)
        val both = FutureTask { AmyDetector.component.permissionValidator.requestPermissions(RECORD_AUDIO, CAMERA) }
            .also { Thread(it).start() }
        waitUntil { shadowOf(screen).lastRequestedPermission != null }
        val askedOne = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(CAMERA), askedOne.requestedPermissions.toList())
        screen.onRequestPermissionsResult(askedOne.requestCode, askedOne.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        val denied = assertThrows(ExecutionException::class.java) { both.get(10, SECONDS) }.cause as PermissionDeniedException
        assertEquals(listOf(CAMERA), denied.permissions)
    }

    @Test
    fun settingsScreenShowsAndSavesTheSettings() {
        // Non-default values are stored before the screen is built, so the checks below show it
        // reads them: sound off and the second repetition entry.
        AppSettings.setPlaySound(app, false)
        AppSettings.setSelectedRepetitionIndex(app, 1)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val playSound = screen.view<Switch>(R.id.swt_play_sound)
        val vibrate = screen.view<Switch>(R.id.swt_vibrate)
        val repetition = screen.view<Spinner>(R.id.spn_repetition)
        val sound = screen.view<Spinner>(R.id.spn_sound)
        assertFalse(playSound.isChecked)
        assertTrue(vibrate.isChecked)
        assertEquals(1, repetition.selectedItemPosition)
        assertEquals("Default", sound.selectedItem)

        playSound.performClick()
        vibrate.performClick()
        repetition.setSelection(3)
        // The spinner's selection may reach its listener after setSelection returns, so the saved
        // index is polled for before the switch values are read.
        waitUntil { AppSettings.getSelectedRepetitionIndex(app) == 3 }
        assertTrue(AppSettings.getPlaySound(app))
        assertFalse(AppSettings.getVibrate(app))
        assertEquals("", AppSettings.getCustomSound(app))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun aboutScreenSavesProfileMovementAndTrimmedMessage() {
        val detection = detectionScreen()
        detection.view<ImageView>(R.id.btn_about).performClick()
        // The about screen is opened for a result; the same intent builds it and later carries its
        // result back.
        val request = shadowOf(detection).nextStartedActivityForResult
        val about = Robolectric.buildActivity(AboutSettingsActivity::class.java, request.intent).setup().get()

        about.view<Spinner>(R.id.spn_profiles).setSelection(1)
        waitUntil { AppSettings.getSelectedProfileIndex(app) == 1 }
        about.view<Switch>(R.id.swt_movement).performClick()
        // The message is saved as typed, with no further action, and trimmed: "  Help is needed  "
        // becomes "Help is needed".
        about.view<EditText>(R.id.txt_message).setText("  Help is needed  ")
        assertTrue(AppSettings.getMovementDetection(app))
        assertEquals("Help is needed", AppSettings.getCustomAlertMessage(app))
        assertEquals(Activity.RESULT_OK, shadowOf(about).resultCode)

        // Given the result, the detection screen redraws its profile image, changing from the
        // default colour checked in the launch test to profile 1's.
        shadowOf(detection).receiveResult(request.intent, shadowOf(about).resultCode, null)
        assertEquals(Color.rgb(0, 137, 123), profileColor(detection))
    }

    /**
     * Relies on Robolectric giving each test a fresh application, so values saved by the other
     * tests are not seen here.
     */
    @Test
    fun settingsDefaultsAndProfileSelection() {
        assertTrue(AppSettings.getPlaySound(app))
        assertTrue(AppSettings.getVibrate(app))
        assertFalse(AppSettings.getMovementDetection(app))
        assertEquals(0, AppSettings.getSelectedRepetitionIndex(app))
        assertEquals("", AppSettings.getCustomAlertMessage(app))
        assertEquals("http://localhost:8080/", AppSettings.getServerUrl(app))

        val profiles = ProfilesManager.getInstance(app)
        // Positions are the indexes selectProfile and the about screen's spinner use: 0 is Home, 1
        // is Office; selecting 1 is stored in AppSettings and the lookups below answer for Office.
        assertEquals(listOf("Home", "Office"), profiles.profilesLabel().toList())
        assertEquals(setOf("doorbell", "smoke_alarm"), profiles.selectedConfigurations(app).keys)
        profiles.selectProfile(1)
        assertEquals(1, AppSettings.getSelectedProfileIndex(app))
        assertEquals(60, profiles.selectedProfile().timeToRestartPlaying)
        assertEquals("phone_detected", profiles.selectedDetectionText("phone"))
        assertEquals("Phone", profiles.selectedDetectionSignalName("phone"))
    }
}
