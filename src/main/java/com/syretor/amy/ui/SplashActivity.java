package com.syretor.amy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	
	/**
	 * Delay in milliseconds before the detection screen opens.
	 */
	private static final long SPLASH_SCREEN_DELAY = 750L;

	private Timer timer;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// hide the navigation bar
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The navigation bar is hidden before super.onCreate.
        super.onCreate(savedInstanceState);
        
        // open the detection screen once SPLASH_SCREEN_DELAY has passed
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent().setClass(SplashActivity.this, DetectionActivity.class);
                startActivity(intent);                    
                finish(); 
            }
        };
        
        // The task runs on the Timer thread; startActivity and finish are called from there, not
        // the main thread.
        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    /**
     * Ends the timer's thread; a re-created splash screen schedules its own.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
