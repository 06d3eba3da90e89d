package com.syretor.amy.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification sounds of the device, by title, and the one chosen in the app's settings.
 */
public class SoundManager {
    private static SoundManager instance;

    private final List<String> names = new ArrayList<>();
    private final List<Uri> uris = new ArrayList<>();

    /**
     * names and uris are filled together, so one index points to the same sound in both. The
     * sounds are read once, so sounds added later are not seen.
     */
    private SoundManager(Context context) {
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneManager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                uris.add(ringtoneManager.getRingtoneUri(cursor.getPosition()));
            }
            cursor.close();
        }
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity.
            instance = new SoundManager(context.getApplicationContext());
        }
        return instance;
    }

    public String[] getNotificationNames() {
        return names.toArray(new String[0]);
    }

    /**
     * Index of the chosen sound among the names, -1 when none is chosen or it is gone.
     */
    public int getSelectedIndex(Context context) {
        // Matched by title; when two sounds share a title, the first one is chosen.
        return names.indexOf(AppSettings.getCustomSound(context));
    }

    /**
     * The chosen sound, null when the profile's own sounds play.
     */
    public Uri getCustomSoundUri(Context context) {
        int index = getSelectedIndex(context);
        return index < 0 ? null : uris.get(index);
    }
}
