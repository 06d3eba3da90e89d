/*
 * Runs the app's signal detector as an Android service and alerts the user when it reports a
 * detection, by sound, vibration, and either a bound callback or a notification. Scanning starts
 * one second after creation and is stopped or restarted as phone calls and camera use begin and
 * end. Each detection stops the detector, alerts, then restarts it after 1.5 seconds. Per-pattern
 * counters and the notification's dismissal limit how often the same pattern alerts again. Clients
 * start, bind and stop it through the static helpers, and the binder exposes the instance so a
 * screen can set the callback that replaces notifications.
 */
package com.syretor.amy.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.syretor.amy.AmyDetectorService;
import com.syretor.amy.CallManager;
import com.syretor.amy.DetectionProfile;
import com.syretor.amy.DetectionState;
import com.syretor.amy.ProfilesManager;
import com.syretor.amy.R;
import com.syretor.amy.events.DetectionEvent;
import com.syretor.amy.ui.DetectionActivity;
import com.syretor.amy.utils.AmyManager;
import com.syretor.amy.utils.AnalyticsManager;
import com.syretor.amy.utils.AppSettings;
import com.syretor.amy.utils.SoundManager;
import com.syretor.comamdexecutor.Callback;
import com.syretor.comamdexecutor.CallbackResult;
import com.syretor.eventmanager.EventHandler;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DetectionAndroidService extends ForegroundService {

    /**
     * Handed out from onBind so a bound client can reach this instance directly, for example to
     * call setCallback or reconfigure.
     */
    public class ServiceBinder extends Binder {

        public DetectionAndroidService getServiceInstance() {
            return DetectionAndroidService.this;
        }
    }

    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String RESULT_VALUE = "resultValue";
    public static final String INFO = "info";
    public static final String AMY_TAG = "AMY APP";
    public static final String SCAN_SERVICE_CHANNEL = "Alert Service";
    public static final String SCAN_CHANNEL_ID = "Scan_channel_id";
    private static final String NOTIFICATION_DELETED_ACTION = "notification_deleted";
    private static final String NOTIFICATION_DELETED_TOKEN = "notification_deleted_token";

    /**
     * Random per service instance and sent with each delete intent, so the receiver only reacts to
     * dismissals of notifications built by this instance.
     */
    private final String notificationDeletedToken = UUID.randomUUID().toString();

    private static final int SESSION_SERVICE_NOTIFICATION_ID = 1000;

    IBinder binder = new ServiceBinder();

    AmyDetectorService amyDetectorService;

    private boolean isInitializing = false;
    private boolean cameraAvailable = true;
    private boolean inCall = false;
    private boolean notificationDeleted = false;

    /**
     * Runs for each event while registered. Successes go to triggerAlert with the pattern tag, and
     * failures are only recorded and logged, so scanning goes on after an error.
     */
    private EventHandler<DetectionEvent> onDetectionEventHandler = new EventHandler<DetectionEvent>() {
        @Override
        public void handle(DetectionEvent e) {
            if (e.isSuccess()) {
                Log.d(AMY_TAG,
                        "Detected signal " +
                                (!e.getTag().isEmpty() ? " signal pattern ID is : " + e.getTag() : ""));
                triggerAlert(e.getTag());
            } else {
                analyticsManager.recordException(e.getError());
                if (e.getError().getMessage() != null) {
                    Log.e(AMY_TAG, e.getError().getMessage(), e.getError());
                }
            }
        }

    };

    ServiceCallback callback;
    private boolean detecting = false;

    /**
     * Keyed by pattern id, and entries are only ever added, so each pattern keeps its own count
     * and time for the service's lifetime.
     */
    private Map<String, SignalDetectionData> detections = new HashMap<>();

    private static class SignalDetectionData {
        /**
         * Starts one day in the past so a pattern's first detection shows a long gap. With a
         * restart time of 60 s, 86400 > 60 resets the count.
         */
        private Date lastDetection = new Date(new Date().getTime() - DateUtils.DAY_IN_MILLIS);
        private int detectionCount = 0;

        public SignalDetectionData() {
        }

        public Date getLastDetection() {
            return lastDetection;
        }

        public int getDetectionCount() {
            return detectionCount;
        }

        public void setLastDetectionToNow() {
            this.lastDetection = new Date();
        }

        /**
         * Whole seconds since the last detection, with the fraction truncated: 2.9 s gives 2.
         */
        public int getSecondsFromLastDetection() {
            return (int) ((new Date().getTime() - lastDetection.getTime()) / DateUtils.SECOND_IN_MILLIS);
        }

        public void incCounter() {
            detectionCount++;
        }

        public void resetCount() {
            detectionCount = 0;
        }
    }

    /**
     * Throttling applies only while the detector is detecting. In any other state the checks are
     * skipped and the alert always fires.
     */
    private void triggerAlert(String patternId) {

        if (amyDetectorService.getState() == DetectionState.DETECTING) {
            SignalDetectionData signalDetectionData = detections.get(patternId);
            if (signalDetectionData == null) {
                signalDetectionData = new SignalDetectionData();
                detections.put(patternId, signalDetectionData);
            }

            int timeToRestartPlaying = ProfilesManager.getInstance(this).selectedProfile().getTimeToRestartPlaying();

            // A gap longer than the profile's restart time starts a fresh series: the count goes
            // back to zero and an earlier dismissal stops blocking alerts.
            if (signalDetectionData.getSecondsFromLastDetection() > timeToRestartPlaying) {
                signalDetectionData.resetCount();
                notificationDeleted = false;
            }

            signalDetectionData.incCounter();

            signalDetectionData.setLastDetectionToNow();

            // Number of times the alert is repeated before silencing it.
            // Index 3 means no limit.
            int selectedRepetitionIndex = AppSettings.getSelectedRepetitionIndex(this);
            // Settings indexes 0 to 2 allow 1 to 3 alerts per series, and index 3 maps to 0, which
            // the check below reads as unlimited.
            int timesToPlay = selectedRepetitionIndex == 3 ? 0 : selectedRepetitionIndex + 1;

            // && binds tighter than ||, so this returns when a limit exists and is exceeded, or
            // whenever the notification was dismissed in this series. With index 1 the limit is 2,
            // so the third detection inside the window returns here.
            if (timesToPlay > 0 &&
                    signalDetectionData.getDetectionCount() > timesToPlay || notificationDeleted) {
                return;
            }
        }

        // Stopping here does not remove the event handler, so the restart scheduled by sound()
        // only has to start the detector again.
        amyDetectorService.stop();

        sendResultValue("Detected signal", patternId);

        // Play the alert sound and/or vibrate as configured.

        sound(patternId);
        analyticsManager.triggerAlert(ProfilesManager.getInstance(this).selectedDetectionSignalName(patternId));
    }

    /**
     * A custom sound URI from SoundManager wins over the selected profile's audio for this
     * pattern. Vibration is a single 500 ms pulse.
     */
    private void sound(String patternId) {

        if (AppSettings.getPlaySound(this)) {
            Uri defaultSoundUri =  SoundManager.getInstance(this).getCustomSoundUri(this);
            if (defaultSoundUri != null) {
                    playDefaultSound(defaultSoundUri);
                } else {
                    playDefaultSound(getSound(patternId));
                }
        }

        if (AppSettings.getVibrate(this)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
            }
        }

        // The restart is scheduled even when sound and vibration are both off. It runs on the
        // looper of the thread that called sound().
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restartDetection();
            }
        }, 1500);

    }



    private AssetFileDescriptor getSound(String patternId) {

        return ProfilesManager.getInstance(this).selectedDetectionAudio(this,patternId);

    }

    private void playDefaultSound(Uri uri) {
        // The player frees itself when playback completes, so nothing here keeps a reference to
        // it.
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), uri);
        // create() returns null when the sound cannot be loaded
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
    }

    void playDefaultSound(AssetFileDescriptor afd) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The player keeps its own copy of the descriptor, which is closed once handed on.
        try (afd) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        } catch (IOException e) {
            // The player is released on failure because no completion callback will ever run for
            // it.
            mediaPlayer.release();
            analyticsManager.recordException(e);
            e.printStackTrace();
        }
    }

    private AnalyticsManager analyticsManager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Keeps startScanSound from running until the delayed start below clears this flag,
            // including call and camera callbacks that fire during setup.
            isInitializing = true;

            analyticsManager = AnalyticsManager.getInstance(this);

            this.amyDetectorService = AmyManager.getInstance(DetectionAndroidService.this).getDetectorService();

            // While a call is in progress scanning stops, and it restarts when the call ends,
            // subject to the other start conditions.
            callManager = new CallManager(getApplicationContext(), new CallManager.CallManagerListener() {
                @Override
                public void callInProgress(boolean inProgress) {
                    if (inProgress) {
                        inCall = true;
                        stopScanSound();
                    } else {
                        inCall = false;
                        startScanSound();
                    }
                }
            });

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                cameraManager.registerAvailabilityCallback(cameraCallback, new Handler());
            }

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null
                            || !notificationDeletedToken.equals(intent.getStringExtra(NOTIFICATION_DELETED_TOKEN))) {
                        return;
                    }
                    notificationDeleted = true;
                    analyticsManager.notificationDismiss();
                }
            };
            // Registered once for the service's lifetime, so the dismissal receiver is live before
            // any delete intent can fire.
            registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));


            // Scanning begins one second after creation, once the flag above is cleared.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isInitializing = false;
                    startScanSound();
                }
            }, 1000);

        } catch (Exception e) {
            analyticsManager.recordException(e);
            e.printStackTrace();
            // With no callback set yet, this error reaches the user as a notification.
            sendError("Error initializing offline service because: " + e.getMessage());
        }

    }

    /**
     * Reads the selected profile's signal configurations on each start, so a profile change takes
     * effect at the next start. A failure is recorded and scanning still starts with whatever the
     * detector already holds.
     */
    private void configureDetector() {
        Map<String, List<String>> configurations = ProfilesManager.getInstance(this).selectedConfigurations(this);
        try {

            amyDetectorService.configureSignals(configurations);
        } catch (Exception e) {
            analyticsManager.recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void startForegroundService(Bundle bundle) {
        super.startForegroundService(bundle);
        // A service whose creation failed has no call manager, and no detection to stop for calls.
        if (callManager != null) {
            callManager.start();
        }
    }

    private void startScanSound() {
        // A call or another camera user keeps scanning stopped until both are over.
        if (isInitializing || inCall || !cameraAvailable) {
            return;
        }
        configureDetector();

        // use the movement profile when movement detection is on
        DetectionProfile detectionSensitivity =
                AppSettings.getMovementDetection(this) ? DetectionProfile.MOVEMENT : DetectionProfile.HIGH;

        // The event handler is attached and detecting set only after a successful start. A failed
        // start goes through stopScanSound so the state matches a stopped detector.
        amyDetectorService.start(detectionSensitivity
                , new Callback<Void>() {
                    @Override
                    public void callback(CallbackResult<Void> result) {
                        if (result.isSuccess()) {
                            onScanSoundStarted();
                            amyDetectorService.addDetectionEventHandler(onDetectionEventHandler);
                            detecting = true;
                        } else {
                            analyticsManager.recordException(result.getError());
                            if (result.getError().getMessage() != null) {
                                Log.e(AMY_TAG, result.getError().getMessage(), result.getError());
                            }
                            stopScanSound();
                        }
                    }
                });
    }

    protected void onScanSoundStarted() {
        Log.d(AMY_TAG, "Scanning started");
    }

    private CallManager callManager;
    private BroadcastReceiver receiver;

    /**
     * Used for detections, so the bundle carries the pattern id under RESULT_VALUE.
     */
    protected void sendResultValue(String info, String resultValue) {
        sendData(info, resultValue, null, null);
    }

    protected void sendError(String errorMessage) {
        sendData("Error: ", null, null, errorMessage);
    }

    /**
     * Only sent when a callback is set, so info never raises a notification.
     */
    protected void sendInfo(String info) {
        if (isAnyActivityReceivingResults()) {
            sendData("Info: ", null, info, null);
        }
    }

    /**
     * Builds the bundle and the visible text together. sendError("x") gives the text "Error: x".
     * For a result, the text is the custom alert message or, if that is empty, the string resource
     * named by the profile for that pattern.
     */
    protected void sendData(String title, String resultValue, String info, String errorMessage) {

        Log.i("info", title);

        Bundle bundle = new Bundle();
        String bodyText = title;

        if (resultValue != null) {
            bundle.putString(RESULT_VALUE, resultValue);
            // alert text could be customized
            bodyText = AppSettings.getCustomAlertMessage(this);
            // otherwise fall back to the profile's predefined text
            if (TextUtils.isEmpty(bodyText)) {
                String textKeyId = ProfilesManager.getInstance(this).selectedDetectionText(resultValue);
                bodyText = getString(getResources().getIdentifier(textKeyId, "string", getPackageName()));
            }
        }

        if (info != null) {
            bundle.putString(INFO, info);
            bodyText = bodyText + info;
        }

        if (errorMessage != null) {
            bundle.putString(ERROR_MESSAGE, errorMessage);
            bodyText = bodyText + errorMessage;
        }

        // A bound screen with a callback gets the raw bundle instead of any notification.
        if (isAnyActivityReceivingResults()) {
            callback.notify(bundle);
        } else {
            createNotification(bundle, bodyText);
        }
    }

    private boolean isAnyActivityReceivingResults() {
        return callback != null;
    }

    private void createNotification(Bundle bundle, String bodyText) {
        NotificationManager notificationManager;

        Intent notificationIntent = new Intent(this, DetectionActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtras(bundle);
        // Request code 123 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so tapping opens the detection screen with the latest result.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channel = "";

        // From Android O on, the scan channel is created here, but the notification is built on
        // FOREGROUND_CHANNEL_ID. Below O, channels do not exist and the id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(SCAN_CHANNEL_ID, SCAN_SERVICE_CHANNEL, false);
            channel = FOREGROUND_CHANNEL_ID;
        }

        // Create broadcast intent
        Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
        // Restricting the broadcast to this package keeps other apps from receiving it.
        deleteIntent.setPackage(getPackageName());
        deleteIntent.putExtra(NOTIFICATION_DELETED_TOKEN, notificationDeletedToken);
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(
                this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_bell)
                .setColor(getResources().getColor(R.color.alert_background))
                .setContentTitle(getResources().getString(R.string.attention))
                .setContentText(bodyText)
                .setDeleteIntent(broadcastIntent)
                .setContentIntent(pendingIntent)
                .build();
        // Auto-cancel removes the notification when tapped. The fixed id means each new alert
        // replaces the one before it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(SESSION_SERVICE_NOTIFICATION_ID, notification);
        }
    }

    /**
     * One flag covers every camera id, so any camera becoming available sets it to true even if
     * another camera is still in use.
     */
    private CameraManager.AvailabilityCallback cameraCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String cameraId) {
            super.onCameraAvailable(cameraId);
            cameraAvailable = true;
            startScanSound();
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            super.onCameraUnavailable(cameraId);
            cameraAvailable = false;
            stopScanSound();
        }
    };

    /**
     * Runs 1.5 s after an alert. The detecting flag is still true only if no call, camera use or
     * reconfigure stopped scanning meanwhile. The event handler is still attached from
     * startScanSound, so only the detector is started.
     */
    private void restartDetection() {
        if (detecting) {
            if (amyDetectorService != null && amyDetectorService.getState() != DetectionState.DETECTING) {
                if (cameraAvailable && !inCall) {
                    configureDetector();

                    // use the movement profile when movement detection is on
                    DetectionProfile detectionSensitivity =
                            AppSettings.getMovementDetection(this) ? DetectionProfile.MOVEMENT : DetectionProfile.HIGH;

                    amyDetectorService.start(detectionSensitivity
                            , new Callback<Void>() {
                                @Override
                                public void callback(CallbackResult<Void> result) {
                                    if (!result.isSuccess()) {
                                        analyticsManager.recordException(result.getError());

                                        if (result.getError().getMessage() != null) {
                                            Log.e(AMY_TAG, result.getError().getMessage(), result.getError());
                                        }

                                        stopScanSound();

                                    }
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Sent first so a bound screen hears about the stop before the callback's host unbinds.
        sendInfo("Service stopped and session scan stopped");
        if (detecting) {
            stopScanSound();
        }
        if (callManager != null) {
            callManager.stop();
        }
        // Undoes each registration made in onCreate before the base class tears down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraManager.unregisterAvailabilityCallback(cameraCallback);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Removing the handler here, unlike the stop in triggerAlert, means later events are ignored
     * until startScanSound attaches it again.
     */
    private void stopScanSound() {
        amyDetectorService.stop();
        amyDetectorService.removeDetectionEventHandler(onDetectionEventHandler);
        detecting = false;
    }

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    public interface ServiceCallback {
        void notify(Bundle data);
    }

    /**
     * The stop and the delayed start make the next configureDetector call read the current profile
     * and movement setting.
     */
    public void reconfigure() {
        stopScanSound();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startScanSound();
            }
        }, 1500);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service. The start intent then carries the
     * foreground action, the notification texts and the caller's class name for the base class to
     * use.
     */
    public static void start(String notificationTitle, String notificationMessage, Context context,
                             ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, DetectionAndroidService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        intent.setAction(ACTION_START_FOREGROUND_SERVICE);
        intent.putExtra(NOTIFICATION_TITLE, notificationTitle);
        intent.putExtra(NOTIFICATION_MESSAGE, notificationMessage);
        intent.putExtra(ACTIVITY_CLASSNAME, context.getClass().getName());
        context.startService(intent);
    }

    public static void bindService(Context context, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, DetectionAndroidService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds first, then sends the stop-foreground action through startService so the service can
     * leave the foreground.
     */
    public static void stop(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
        Intent intent = new Intent(context, DetectionAndroidService.class);
        intent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
        context.startService(intent);
    }

}
