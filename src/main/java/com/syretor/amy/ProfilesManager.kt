package com.syretor.amy

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.syretor.amy.utils.AppSettings
import java.io.InputStreamReader

/**
 * The detection profiles of the app, read from assets/profiles.json; the selected one is the
 * profile at AppSettings' selected profile index.
 */
class ProfilesManager private constructor(private val context: Context) {

    /**
     * A signal the profile listens for: its tag, the name given to analytics, the name of the
     * string resource shown on detection, the asset played and the detector configs.
     */
    class Signal(val tag: String, val name: String, val text: String, val sound: String, val configs: List<String>)

    /**
     * timeToRestartPlaying is in seconds: a detection after a longer silence starts a new alert.
     */
    class Profile(val label: String, val image: String, val timeToRestartPlaying: Int, val signals: List<Signal>)

    /**
     * Read once per manager, when it is built; a missing or malformed file makes the constructor,
     * and so getInstance, throw.
     */
    private val profiles: Array<Profile> = InputStreamReader(context.assets.open(PROFILES_FILE)).use {
        Gson().fromJson(it, Array<Profile>::class.java)
    }

    fun profilesLabel(): Array<String> = Array(profiles.size) { profiles[it].label }

    fun selectProfile(index: Int) {
        AppSettings.setSelectedProfileIndex(context, index)
    }

    /**
     * The stored index must be within the profiles; an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    fun selectedProfile(): Profile = profiles[AppSettings.getSelectedProfileIndex(context)]

    /**
     * Throws NoSuchElementException when the selected profile has no signal with this tag.
     */
    private fun selectedSignal(tag: String): Signal = selectedProfile().signals.first { it.tag == tag }

    fun selectedDetectionSignalName(tag: String): String = selectedSignal(tag).name

    fun selectedDetectionText(tag: String): String = selectedSignal(tag).text

    fun selectedDetectionAudio(context: Context, tag: String): AssetFileDescriptor =
        context.assets.openFd(selectedSignal(tag).sound)

    /**
     * Keyed by tag; when two signals share a tag, the configs of the later one win.
     */
    fun selectedConfigurations(context: Context): Map<String, List<String>> =
        selectedProfile().signals.associate { it.tag to it.configs }

    /**
     * Null when the asset is not a decodable image; the stream is closed either way.
     */
    fun selectedImage(context: Context): Bitmap? =
        context.assets.open(selectedProfile().image).use { BitmapFactory.decodeStream(it) }

    companion object {
        private const val PROFILES_FILE = "profiles.json"
        private var instance: ProfilesManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ProfilesManager {
            // A new application (as in each test) gets a new manager.
            if (instance?.context != context.applicationContext) {
                instance = ProfilesManager(context.applicationContext)
            }
            return instance!!
        }
    }
}
