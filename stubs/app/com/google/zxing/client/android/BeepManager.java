/*
 * Stand-in for the scanner's success signal: plays R.raw.beep and, when set, vibrates, as the
 * scanner settings (default preferences "preferences_play_beep", "preferences_vibrate") say.
 * Where no player can be made for the sound (as under test), it stays silent.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.belvalor.ecode.wechatpay.R;

public final class BeepManager {

    private static final long VIBRATE_DURATION_MS = 200L;

    private final Activity activity;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this.activity = activity;
        updatePrefs();
    }

    public void updatePrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        playBeep = prefs.getBoolean("preferences_play_beep", true);
        vibrate = prefs.getBoolean("preferences_vibrate", false);
    }

    public void playBeepSoundAndVibrate() {
        if (playBeep) {
            MediaPlayer player = MediaPlayer.create(activity, R.raw.beep);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                try {
                    vibrator.vibrate(VIBRATE_DURATION_MS);
                } catch (SecurityException e) {
                    // no VIBRATE permission: the beep alone must do
                }
            }
        }
    }
}
