/*
 * Builds the main detection view: the profile image, a bell icon showing the detecting state, and
 * start/stop, settings and about buttons that call back into a hosting DetectionActivity. The
 * activity pushes state in through updateImage and setDetecting. Both keep their values in fields,
 * so calls made before onCreateView take effect when the view is built. Each change of detecting
 * from true to false opens a dialog with a dismiss button.
 */
package com.syretor.amy.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.syretor.amy.R;

public class DetectionFragment extends Fragment {
	private Bitmap backgroundImage;
	private ImageView imageView;
	private ImageView imgBell;

	private Button btnStartStop;
	private ImageButton btnSettings, btnAbout;

	/**
	 * Starts false, so setDetecting(false, ...) on a new fragment changes nothing and opens no
	 * dialog.
	 */
	private boolean detecting;

	private Dialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detection, container, false);
		imageView = rootView.findViewById(R.id.img_profile);
		imgBell = rootView.findViewById(R.id.img_bell);
		// An image that arrived before the view existed is applied here.
		if(backgroundImage != null){
			imageView.setImageBitmap(backgroundImage);
		}

		btnStartStop = rootView.findViewById(R.id.btn_start_stop);
		btnStartStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click is ignored if the fragment is detached or hosted by another activity.
				if(getActivity() != null && getActivity() instanceof DetectionActivity){
					((DetectionActivity)getActivity()).startStopOfflineSessionService();
				}
			}
		});

		btnSettings = rootView.findViewById(R.id.btn_settings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getActivity() != null && getActivity() instanceof DetectionActivity){
					((DetectionActivity)getActivity()).showSettings();
				}
			}
		});

		btnAbout = rootView.findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getActivity() != null && getActivity() instanceof DetectionActivity){
					((DetectionActivity)getActivity()).showAbout();
				}
			}
		});

		// This applies a detecting state that was set before the view existed.
		updateDetectingInterface();

		return rootView;
	}

	public void updateImage(Bitmap bitmap){
		if(bitmap != null){
			backgroundImage = bitmap;
			if(imageView != null){
				imageView.setImageBitmap(backgroundImage);
			}
		}
	}

	public void setDetecting(boolean detecting, boolean animate){
		// Only a real change acts. For example, true then false updates the view and opens the
		// dialog, while false twice does nothing.
		if(detecting != this.detecting){
			this.detecting = detecting;
			updateDetectingInterface();

			if(!detecting)
				launchBellDialog();
		}
	}

	private void updateDetectingInterface(){
		// btnStartStop and imgBell are set together in onCreateView, so one null check covers both
		// before the view exists.
		if(btnStartStop != null){
			if(detecting){
				btnStartStop.setText(getString(R.string.stop_alert_service));
				imgBell.setImageResource(R.drawable.ic_bell);
			}else{
				btnStartStop.setText(getString(R.string.start_alert_service));
				imgBell.setImageResource(R.drawable.ic_bell_empty);
			}
		}
	}

	private void launchBellDialog() {
		// getActivity() must be non-null here, and each call replaces the dialog field with a new
		// dialog.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_bell);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

		Button btnDismiss = dialog.findViewById(R.id.btn_dismiss);
		btnDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
					// The field is cleared so a repeated click does nothing after dismissal.
					dialog = null;
				}
			}
		});

		// This later call overrides the earlier true, so a touch outside does not close the
		// dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}


}
