package com.syretor.amy.utils;

import android.content.Context;
import android.util.Log;

import com.syretor.amy.AmyDetector;
import com.syretor.amy.AmyDetectorService;
import com.syretor.amy.Settings;
import com.syretor.amy.events.LicenseStateChangedEvent;
import com.syretor.amy.exceptions.InvalidConfigurationException;
import com.syretor.amy.exceptions.LicenseException;
import com.syretor.amy.exceptions.SettingsNotDefinedException;
import com.syretor.amy.service.DetectionAndroidService;
import com.syretor.eventmanager.EventHandler;
import com.syretor.logging.LogLevel;

/**
 * Gives the app the SDK's detector service, configured from the app's settings.
 */
public class AmyManager {
    private static AmyManager instance;
    private final Context context;

    /**
     * Only logs license changes; this one handler is passed to every Settings built by the
     * manager.
     */
    private final EventHandler<LicenseStateChangedEvent> licenseHandler = new EventHandler<LicenseStateChangedEvent>() {
        @Override
        public void handle(LicenseStateChangedEvent event) {
            Log.i(DetectionAndroidService.AMY_TAG, "License state: " + event.getState());
        }
    };

    /**
     * Holds the application context, never an activity, so the singleton keeps no activity alive.
     */
    private AmyManager(Context context) {
        this.context = context;
    }

    public static synchronized AmyManager getInstance(Context context) {
        // A new application (as in each test) gets a new manager.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AmyManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The app has no licence key of its own: the SDK asks the server for one.
     */
    public AmyDetectorService getDetectorService()
            throws LicenseException, InvalidConfigurationException, SettingsNotDefinedException {
        // Built again on each call from the current settings, so a changed server URL, user name
        // or password takes effect on the next call.
        Settings settings = Settings.Builder.serverUrl(AppSettings.getServerUrl(context))
                .credential(AppSettings.getUserName(context), AppSettings.getPassword(context))
                .withLicense("", licenseHandler)
                .withLogLevel(LogLevel.INFO)
                .build();
        return AmyDetector.getDetectorService(context, settings);
    }
}
