/*
 * Logs each posted and removed status-bar notification with its id, ticker text and package, then,
 * for one matching the package and tag tested in checkIsHangoutCall, broadcasts ACTION with a
 * CALL_IN_PROGRESS boolean: true on posting, false on removal. Notifications with a null package
 * name never match.
 */
package com.syretor.amy.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("OverrideAbstract")
public class CallIncomingListenerService extends NotificationListenerService {

	/**
	 * Receivers register for this action string and read the CALL_IN_PROGRESS boolean extra.
	 */
	public static final String ACTION = "com.syretor.sonicauth.android.example.offline.CallIncomingListenerService";
	public static final String CALL_IN_PROGRESS = "call_in_progress";

	private String TAG = this.getClass().getSimpleName();

	@SuppressLint("NewApi")
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG, "onNotificationPosted");
        Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());

        if (checkIsCallNotification(sbn)) {
            broadcastCallInProgress(true);
        }
    }

    @SuppressLint("NewApi")
    private boolean checkIsCallNotification(StatusBarNotification sbn) {
        if (sbn.getPackageName() != null) {
            return checkIsHangoutCall(sbn);
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean checkIsHangoutCall(StatusBarNotification sbn) {
        // The tag is null-checked before equals, so a notification from the matching package with
        // no tag is not counted as a call.
        return sbn.getPackageName().equals("com.google.android.talk") && sbn.getTag() != null && sbn.getTag().equals("com.google.android.talk:hangouts_ring_notification");
    }

    @SuppressLint("NewApi")
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG, "onNotificationRemoved");
        Log.i(TAG, "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());

        if (checkIsCallNotification(sbn)) {
            broadcastCallInProgress(false);
        }

    }

    private void broadcastCallInProgress(boolean isOnCall) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(CALL_IN_PROGRESS, isOnCall);
        // sendBroadcast delivers to any receiver registered for ACTION; no call state is stored
        // here, so each event stands alone.
        sendBroadcast(intent);
    }
}
