package com.tellerix.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

/**
 * Class that handle all needed checks for playing music
 */
public class IntentUtil {

    public static final String EXTRA_KEY_STARTUP_STEP = "inq_startup_step";
    public static final String EXTRA_KEY_TASK_ALREADY_ALIVE = "inq_task_already_alive";
    public static final String EXTRA_EXITING_STEP_BY_BACK_KEY = "EXITING_STEP_BY_BACK_KEY";
    public static final String EXTRA_EXITING_SKIP_NEXT_STEP = "EXTRA_EXITING_SKIP_NEXT_STEP";
    public static final String INQ_DEFAULT_MEDIA_PLAYER_PACKAGE = "com.spotify.mobile.android.ui";
    public static final String INQ_DEFAULT_MEDIA_PLAYER_ACTIVITY = "com.spotify.mobile.android.ui.Launcher";
    public static final String INQ_MEDIA_HANDLER_PACKAGE = "com.tellerix.android.media";
    public static final String INQ_MEDIA_HANDLER_NAME = "MediaActivity";
    public static final String ALARM_ALERT = "com.android.alarmclock.ALARM_ALERT";

    public static boolean isDefaultPlayerPresent(final Context context) {
        Intent mediaPlayerIntent = createDefaultMediaIntent(context);
        final PackageManager mgr = context.getPackageManager();
        // Returns false when no installed activity resolves the player intent.
        return mgr.resolveActivity(mediaPlayerIntent, 0x10000) != null;
    }

    /**
     * Checks if proper "Play Music" button is pressed
     * @param keyCode Button key code
     * @return true if key code is related with Play Music
     */
    public static boolean isDefaultPlayerBtnCode(final int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }

    /**
     * Modifies provided intent to start default player
     * @param keyCode Event code
     * @param context Context
     * @param intent Intent to modify
     * @return true if required key pressed and default player is available
     */
    public static boolean makeDefaultPlayerIntent(final int keyCode, final Context context, final Intent intent) {
        // The intent is changed only when both checks pass. When false is returned, the intent is
        // left untouched.
        if(isDefaultPlayerBtnCode(keyCode)
           && isDefaultPlayerPresent(context)) {
            // restrict the intent to the media handler package
            intent.setPackage(INQ_MEDIA_HANDLER_PACKAGE);
            return true;
        }
        return false;
    }

    /**
     * Defines intent to start default media player
     * @param context Application context
     * @return Created intent
     */
    public static Intent createDefaultMediaIntent(final Context context) {
        Intent intent = new Intent();
        intent.setClassName(INQ_DEFAULT_MEDIA_PLAYER_PACKAGE, INQ_DEFAULT_MEDIA_PLAYER_ACTIVITY);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity. CLEAR_TOP removes any activities above an existing instance of the player.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
