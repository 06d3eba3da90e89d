/*
 * Hosts the main detection screen: a DetectionFragment in the container, a start and stop control
 * for DetectionAndroidService, and a SignalDetectedFragment that slides over it briefly when a
 * detection arrives. onStart binds to the service only if it is already running and onStop
 * unbinds, so this activity is the service's callback only while it is started. The connection
 * fills detectionAndroidService and registers the activity as its callback. Results reach
 * receiveResult from the launch intent's extras or from the service through notify. Settings
 * screens that return RESULT_OK set requiresReconfiguration, which is applied on the next
 * connection.
 */
package com.syretor.amy.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syretor.amy.AmyDetector;
import com.syretor.amy.ProfilesManager;
import com.syretor.amy.R;
import com.syretor.amy.service.DetectionAndroidService;
import com.syretor.amy.utils.AnalyticsManager;
import com.syretor.amy.utils.AppSettings;

public class DetectionActivity extends AppCompatActivity implements DetectionAndroidService.ServiceCallback {
	DetectionFragment detectionFragment;
	SignalDetectedFragment signalDetectedFragment;
	DetectionAndroidService detectionAndroidService;
	AnalyticsManager analyticsManager;
	/**
	 * Set by onActivityResult and cleared in onServiceConnected, so a change made while no
	 * connection exists is applied on the next bind.
	 */
	boolean requiresReconfiguration = false;
	/**
	 * Stops the overlay from being added twice while a detection is already on screen;
	 * hideSignalDetectedFragment resets it.
	 */
	private boolean showingSignalDetectedFragment = false;
	/**
	 * True from binding to the service until unbinding, whether or not the connection has arrived.
	 */
	private boolean bound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detection);

		this.analyticsManager = AnalyticsManager.getInstance(this);

		// The overlay is created fresh on every creation and is not restored with the activity.
		signalDetectedFragment = new SignalDetectedFragment();

		// show the fragment; a recreated activity keeps the one restored with it
		if (savedInstanceState == null) {
			detectionFragment = new DetectionFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, detectionFragment).commit();
		} else {
			// After recreation the fragment manager has already restored the fragment, and the
			// cast assumes the container holds a DetectionFragment.
			detectionFragment = (DetectionFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

		// This needs detectionFragment to be assigned, which both branches above do.
		updateBackgroundImage();

		// A launch from recents reuses the old intent, and a recreated activity has already taken
		// it up, so its extras would replay an earlier detection or error.
		if(savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
			receiveResult(getIntent().getExtras());
		}
	}

	private void registerCallbackIfServicesRunning() {
		// The service is bound here only when it already runs. Otherwise the analytics state is
		// set to not detecting and no binding is made.
		if(isMyServiceRunning(DetectionAndroidService.class)){
			analyticsManager.setDetecting(true);
			DetectionAndroidService.bindService(this, connection);
			// bound is set at once, before any connection arrives, so onStop can still unbind if
			// onServiceConnected never ran.
			bound = true;
			detectionAndroidServiceStarted();
			logInfo("Offline Session Service already running");
		}else{
			analyticsManager.setDetecting(false);
		}
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE as the limit means no running service is left out of the scan, and
		// matching is done by the full class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	// start stop offline session
	// ------------------------------------------------------------------------------------------------------

	public void startStopOfflineSessionService(){
		// detectionAndroidService is only non-null between onServiceConnected and a stop,
		// disconnect or onStop. While a connection is still pending, a tap therefore takes the
		// start branch.
		if(detectionAndroidService != null){
			stopDetectionAndroidSessionService(true);
		}else{
			attemptStartDetectionAndroidService();
		}
	}

	private void attemptStartDetectionAndroidService() {
		// The interface switches to detecting right away instead of waiting for
		// onServiceConnected.
		DetectionAndroidService.start(getString(R.string.app_name), getString(R.string.background_detection_message), this, connection);
		bound = true;
		detectionAndroidServiceStarted();
	}

	private void detectionAndroidServiceStarted() {
		this.analyticsManager.setDetecting(true);
		// Starting never animates; only stopping passes the caller's animate flag.
		detectionFragment.setDetecting(true, false);
	}

	private void stopDetectionAndroidSessionService(boolean animate) {
		if(detectionAndroidService != null){
			DetectionAndroidService.stop(this, connection);
			bound = false;
			// Clearing the reference makes a second stop call a no-op because of the check above.
			detectionAndroidService = null;
			detectionAndroidServiceFinished(animate);
		}
	}

	private void detectionAndroidServiceFinished(boolean animate) {
		this.analyticsManager.setDetecting(false);
		detectionFragment.setDetecting(false, animate);
	}

	// update the profile image
	private void updateBackgroundImage(){
		// If selectedImage yields null, updateImage ignores it and the previous image stays.
		Bitmap img = ProfilesManager.getInstance(this).selectedImage(this);
		detectionFragment.updateImage(img);
	}

	// make it visible
	private void showSignalDetectedFragment(String detectionValue) {
		if(!showingSignalDetectedFragment){
			FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.fake);
			transaction.add(R.id.container, signalDetectedFragment);
			// commitAllowingStateLoss lets the overlay appear even when a result arrives after the
			// state has been saved.
			transaction.commitAllowingStateLoss();
			showingSignalDetectedFragment = true;

			// check if there is a custom message defined
			String customMessage = AppSettings.getCustomAlertMessage(this);
			// Both null and empty count as no custom message. The profile's detection text is then
			// a string resource name that is looked up at run time, so it must exist in this
			// package.
			if(TextUtils.isEmpty(customMessage)){
				String selectedDetectionText = ProfilesManager.getInstance(this).selectedDetectionText(detectionValue);
				int id = getResources().getIdentifier(selectedDetectionText, "string", this.getPackageName());
				String msg = getString(id);
				signalDetectedFragment.updateText(msg);
			}else{
				signalDetectedFragment.updateText(customMessage);
			}
			// The overlay hides itself 1500 ms later. If onPause has already hidden it, the flag
			// is false and the delayed call only resets the flag.
			new Handler().postDelayed(new Runnable() {
				public void run()
				{
					hideSignalDetectedFragment();
				} }, 1500);
		}
	}

	// hide it again
	private void hideSignalDetectedFragment() {
		if(showingSignalDetectedFragment){
			FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.fake, R.anim.slide_in_down);
			transaction.remove(signalDetectedFragment);
			transaction.commitAllowingStateLoss();
		}
		// The flag is cleared even when nothing was showing, so the next detection can show the
		// overlay.
		showingSignalDetectedFragment = false;
	}


	// ------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		// finish activity if permissions are not allowed
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
			// Only the first result is checked. Even when finishing, the results are still passed
			// on to AmyDetector and to the superclass.
			finish();
		}

		AmyDetector.onRequestPermissionsResult(
				requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	// -----------------------------------------------------------------------------------------------------------
	// bubble clicks
	public void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, SettingsActivity.SETTINGS_CODE);
	}

	public void showAbout() {
		Intent intent = new Intent(this, AboutSettingsActivity.class);
		// The same literal 22688 is matched in onActivityResult.
		startActivityForResult(intent, 22688);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A change in Settings only flags reconfiguration. A change on the about screen also
		// reloads the image, because the profile may have changed there.
		if(requestCode == SettingsActivity.SETTINGS_CODE && resultCode == Activity.RESULT_OK){
			this.requiresReconfiguration = true;
		}else if(requestCode == 22688 && resultCode == Activity.RESULT_OK) {
			this.requiresReconfiguration = true;
			updateBackgroundImage();
		}
	}

	// ------------------------------------------------------------------------------------------

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast assumes the binder comes from DetectionAndroidService.
			DetectionAndroidService.ServiceBinder serviceBinder = (DetectionAndroidService.ServiceBinder) binder;
			detectionAndroidService = serviceBinder.getServiceInstance();
			//register ourselves as a callback instance
			detectionAndroidService.setCallback(DetectionActivity.this);

			if(requiresReconfiguration) {
				// The pending change is applied once and then cleared, so later reconnections do
				// not reconfigure again.
				detectionAndroidService.reconfigure();
				requiresReconfiguration = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			detectionAndroidService.setCallback(null);
			detectionAndroidService = null;
		}
	};

	@Override
	protected void onPause() {
		// The overlay is removed before pausing so it is not still on screen when the activity
		// returns.
		hideSignalDetectedFragment();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerCallbackIfServicesRunning();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The callback is dropped while stopped; onStart binds again if the service still runs. A
		// binding whose connection has not arrived yet is released too.
		if(bound){
			// This releases the binding even if its connection never arrived. onStart binds again
			// if the service still runs.
			unbindService(connection);
			bound = false;
		}
		if(detectionAndroidService != null){
			// The callback is cleared so the service stops calling into a stopped activity.
			detectionAndroidService.setCallback(null);
			detectionAndroidService = null;
		}
	}

	protected void receiveResult(Bundle b) {
		if(b != null){
			// check for info
			if(b.containsKey(DetectionAndroidService.INFO)) {
				String message = b.getString(DetectionAndroidService.INFO);
				if(message != null && message.length() > 0){
					logInfo(message);
					return;
				}
			}

			// check for result
			if(b.containsKey(DetectionAndroidService.RESULT_VALUE)){
				String value = b.getString(DetectionAndroidService.RESULT_VALUE);
				if(value != null){
					showSignalDetectedFragment(value);
					this.analyticsManager.notificationTap();
					logInfo("Signal detected: " + value);
					return;
				} else {
					// A key whose value is null is dropped from this bundle, and the error check
					// then runs.
					b.remove(DetectionAndroidService.RESULT_VALUE);
				}
			}

			// check for error
			if(b.containsKey(DetectionAndroidService.ERROR_MESSAGE)) {
				String errorMessage = b.getString(DetectionAndroidService.ERROR_MESSAGE);
				if (errorMessage != null){
					// An empty error message is ignored and leaves the detecting state as it was.
					if(errorMessage.length() > 0){
						logInfo(errorMessage);
						// A non-empty error ends the detecting state with animation, and stops a bound
						// service, so the next tap starts it again.
						if (detectionAndroidService != null) {
							stopDetectionAndroidSessionService(true);
						} else {
							detectionAndroidServiceFinished(true);
						}
					}
				}
			}
		}

	}

	private void logInfo(String message) {
			Log.i(DetectionAndroidService.AMY_TAG, message);
	}

	@Override
	public void notify(Bundle b) {
		// Results from the running service go through the same path as the launch intent's extras.
		receiveResult(b);
	}

}
