/*
 * Shows the overlay that appears on a detection, with a background image and a message. updateText
 * and updateImage store their values and also update the views when those exist. Text set before
 * the view is created, as DetectionActivity does right after committing the transaction, therefore
 * still shows once onCreateView runs.
 */
package com.syretor.amy.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syretor.amy.R;

public class SignalDetectedFragment extends Fragment{
	private Bitmap backgroundImage;
	private ImageView imageView;
	private TextView txvMessage;
	/**
	 * Starts empty so the TextView gets a value even before updateText is called.
	 */
	private String message = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_signal_detected, container, false);
		imageView = rootView.findViewById(R.id.img_background);
		if(backgroundImage != null){
			imageView.setImageBitmap(backgroundImage);
		}
		txvMessage = rootView.findViewById(R.id.txv_message);
		txvMessage.setText(this.message);
		return rootView;
	}

	public void updateImage(Bitmap bitmap){
		// A null bitmap is ignored and the previous image stays.
		if(bitmap != null){
			backgroundImage = bitmap;
			if(imageView != null){
				imageView.setImageBitmap(backgroundImage);
			}
		}
	}

	public void updateText(String message){
		this.message = message;
		if(txvMessage != null){
			txvMessage.setText(this.message);
		}
	}
}
