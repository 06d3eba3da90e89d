/*
 * Static getters and setters work in pairs over one key each of the private preferences file.
 * Every getter supplies its own default, so a value never written reads as that default. Setters
 * use apply, which updates the in-memory values at once and writes to disk in the background, so a
 * getter right after a setter already sees the new value. The server URL, user name and password
 * have getters only, with defaults from string resources. getPreferences is public so that other
 * code, such as AppRunner, can write SERVER_URL directly.
 */
package com.syretor.amy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syretor.amy.R;

/**
 * The app's own settings, kept in its shared preferences.
 */
public final class AppSettings {
    private static final String PREFERENCES = "amy_app_settings";
    private static final String PLAY_SOUND = "play_sound";
    private static final String VIBRATE = "vibrate";
    private static final String CUSTOM_SOUND = "custom_sound";
    private static final String REPETITION_INDEX = "repetition_index";
    private static final String PROFILE_INDEX = "profile_index";
    private static final String MOVEMENT_DETECTION = "movement_detection";
    private static final String CUSTOM_ALERT_MESSAGE = "custom_alert_message";
    /**
     * Public, unlike the other keys, so that this key can be written through getPreferences, as
     * AppRunner does before starting the app.
     */
    public static final String SERVER_URL = "server_url";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";

    private AppSettings() {
    }

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app; within the process, each call returns the same
        // SharedPreferences object for this name.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getPlaySound(Context context) {
        // Defaults to true, as vibrate does; movement detection defaults to false.
        return getPreferences(context).getBoolean(PLAY_SOUND, true);
    }

    public static void setPlaySound(Context context, boolean playSound) {
        getPreferences(context).edit().putBoolean(PLAY_SOUND, playSound).apply();
    }

    public static boolean getVibrate(Context context) {
        return getPreferences(context).getBoolean(VIBRATE, true);
    }

    public static void setVibrate(Context context, boolean vibrate) {
        getPreferences(context).edit().putBoolean(VIBRATE, vibrate).apply();
    }

    /**
     * The title of the chosen notification sound; empty for the profile's own sounds.
     */
    public static String getCustomSound(Context context) {
        return getPreferences(context).getString(CUSTOM_SOUND, "");
    }

    public static void setCustomSound(Context context, String customSound) {
        getPreferences(context).edit().putString(CUSTOM_SOUND, customSound).apply();
    }

    /**
     * Position in R.array.repetition: 0 alerts once, 1 twice, 2 three times, 3 without limit.
     */
    public static int getSelectedRepetitionIndex(Context context) {
        return getPreferences(context).getInt(REPETITION_INDEX, 0);
    }

    public static void setSelectedRepetitionIndex(Context context, int index) {
        getPreferences(context).edit().putInt(REPETITION_INDEX, index).apply();
    }

    public static int getSelectedProfileIndex(Context context) {
        // ProfilesManager.selectedProfile uses this as an index into its profile array, so it must
        // stay below the number of profiles; the default 0 selects the first.
        return getPreferences(context).getInt(PROFILE_INDEX, 0);
    }

    public static void setSelectedProfileIndex(Context context, int index) {
        getPreferences(context).edit().putInt(PROFILE_INDEX, index).apply();
    }

    public static boolean getMovementDetection(Context context) {
        return getPreferences(context).getBoolean(MOVEMENT_DETECTION, false);
    }

    public static void setMovementDetection(Context context, boolean movementDetection) {
        getPreferences(context).edit().putBoolean(MOVEMENT_DETECTION, movementDetection).apply();
    }

    public static String getCustomAlertMessage(Context context) {
        // Empty when no message was set.
        return getPreferences(context).getString(CUSTOM_ALERT_MESSAGE, "");
    }

    public static void setCustomAlertMessage(Context context, String message) {
        getPreferences(context).edit().putString(CUSTOM_ALERT_MESSAGE, message).apply();
    }

    /**
     * The online server; by default on this machine.
     */
    public static String getServerUrl(Context context) {
        // A stored URL wins, but the resource string is still looked up on every call, since the
        // default is built before getString runs.
        return getPreferences(context).getString(SERVER_URL, context.getString(R.string.server_url));
    }

    public static String getUserName(Context context) {
        return getPreferences(context).getString(USER_NAME, context.getString(R.string.server_user_name));
    }

    public static String getPassword(Context context) {
        return getPreferences(context).getString(PASSWORD, context.getString(R.string.server_password));
    }
}
