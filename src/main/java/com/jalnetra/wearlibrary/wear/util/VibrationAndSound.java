/*
 * Gives short haptic and sound feedback on a watch. Vibrations are either fixed pulses or
 * comma-separated millisecond patterns, which are parsed into the arrays the Vibrator takes.
 * Sounds are raw resources of this package played on the alarm stream. Before each sound the alarm
 * volume is raised to a percentage, and a background handler puts the saved level back two seconds
 * later. The saved level is static state guarded by the class lock, and the silent-mode check
 * reads it so that a temporary raise does not count as sound being on.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class VibrationAndSound {
	/**
	 * Fixed pulse lengths in milliseconds: 30 for a touch, 100 for a confirmation and 300 for a
	 * notification.
	 */
	public static void playTouchFeedback(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
	}

	public static void playConfirmFeedback(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
	}

	public static void playNotificationFeedback(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}
	
	public static void playNotificationSound(Context context, String soundResource, String volume) {
		if (!isSilentModeEnabled(context)) {
			playSound(context, soundResource, volume);
		}
	}

	public static void playSound(Context context, String soundResource, String volume) {
		// Both "off" and "default" mean no sound here; any other value is taken as the name of a
		// raw resource in this package.
		if (!"off".equals(soundResource) && !"default".equals(soundResource)) {
			MediaPlayer mediaPlayer = null;
			try {
				// Volume is a percentage string, and null or "default" gives 66; with a maximum
				// alarm level of 7 the stream is then set to 7 * 66 / 100 = 4.
				int volumeValue = 66;
				if ((volume != null) && (!"default".equals(volume))) {
					volumeValue = Integer.parseInt(volume);
				}
				// The alarm stream is raised before the player is built, and it is put back two
				// seconds later whether or not the sound has finished.
				setTempAlarmVolume(context, volumeValue, 2000);
				Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundResource);
	    		mediaPlayer = new MediaPlayer();
	    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	    		mediaPlayer.setDataSource(context, soundUri);
	    		mediaPlayer.prepare();
	    		// A played sound lets go of its player.
	    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    			@Override
	    			public void onCompletion(MediaPlayer mp) {
	    				mp.release();
	    			}
	    		});
	    		mediaPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
		}
	}

	// Returns true if this device is in silent mode (no ringer, no alarm, no media sound)
	// or in theater mode
	private static boolean isSilentModeEnabled(Context context) {
		// If the theater-mode setting is missing, the exception is only logged and the check goes
		// on to the ringer and volumes.
		try {
			if (Settings.Global.getInt(context.getContentResolver(), "theater_mode_on") == 1) {  // value is boolean
				return true;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return true;
		}
		// otherwise silent only if alarm (before any temporary change), ring and media volumes are all zero
		int alarmVolume = alarmVolumeOriginal != -1 ? alarmVolumeOriginal : am.getStreamVolume(AudioManager.STREAM_ALARM);
		int ringVolume = am.getStreamVolume(AudioManager.STREAM_RING);
		int mediaVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		return (alarmVolume == 0 && ringVolume == 0 && mediaVolume == 0);
	}

	/**
	 * Alarm level saved before a temporary raise, or -1 when no restore is pending; it is written
	 * under the class lock.
	 */
	private static int alarmVolumeOriginal = -1;
	/**
	 * Handler on a background thread that is started on first use, and the single restore task it
	 * runs; both are created once and then reused.
	 */
	private static Handler alarmVolumeChangeHandler;
	private static Runnable alarmVolumeChangeRunnable;

	private static synchronized void setTempAlarmVolume(Context context, int volumeValue, int millis) {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Only a call made while no restore is pending saves the level and schedules the restore.
		// A later call inside that window only changes the level, so the restore still runs at the
		// first call's time.
		if (alarmVolumeOriginal == -1) {
			alarmVolumeOriginal = am.getStreamVolume(AudioManager.STREAM_ALARM);

			if (alarmVolumeChangeHandler == null) {
				final HandlerThread thread = new HandlerThread("Volume");
				thread.start();
				alarmVolumeChangeHandler = new Handler(thread.getLooper());
				alarmVolumeChangeRunnable = new Runnable() {
					@Override
					public void run() {
						// under the same lock as setTempAlarmVolume, so a sound started meanwhile
						// schedules its own restore
						synchronized (VibrationAndSound.class) {
							am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolumeOriginal, 0);
							alarmVolumeOriginal = -1;
						}
					}
				};
			}
			// set or reset timer for changing back the alarm volume
			alarmVolumeChangeHandler.removeCallbacks(alarmVolumeChangeRunnable);
			alarmVolumeChangeHandler.postDelayed(alarmVolumeChangeRunnable, millis);
		}
		// Scales the percentage to the device's alarm range with integer division, so 50 on a
		// maximum of 7 gives 3; flag 0 shows no volume UI.
		am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volumeValue / 100, 0);
	}

	public static void setCardVibratePattern(Context context, NotificationCompat.Builder cardBuilder, String pattern) {
		switch (pattern) {
			case "off":
				break;
			case "default":
				cardBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
				break;
			default:
				cardBuilder.setVibrate(parse(pattern));
				break;
		}
	}
	
	public static void playPattern(Context context, String pattern) {
		switch (pattern) {
			case "off":
				break;
			case "default":
				playNotificationFeedback(context);
				break;
			default:
				Vibrator vib= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(parse(pattern), -1);
				break;
		}
	}

	/**
	 * Turns "0,200,100,200" into {0, 200, 100, 200}, which the Vibrator reads as alternating off
	 * and on times. Any part that is not a whole number, including one with a space beside a
	 * comma, yields an empty array.
	 */
	private static long[] parse(String pattern) {
		try {
			String parts[] = pattern.split(",");
			long[] longs = new long[parts.length];
			for (int i = 0; i < parts.length; ++i) {
				longs[i] = Long.parseLong(parts[i]);
			}
			return longs;
		}
		catch (Exception e) {
			return new long[] {};
		}
	}

	public static boolean hasSpeaker(Context context) {
		boolean result = false;
		PackageManager packageManager = context.getPackageManager();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Output devices can only be listed from API 23; older releases, and devices without the
		// audio output feature, report no speaker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
			AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for(AudioDeviceInfo device : devices) {
				if(device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER){
					result = true;
					break;
				}
			}
		} else {
			result = false;
		}
		return result;
	}
}
