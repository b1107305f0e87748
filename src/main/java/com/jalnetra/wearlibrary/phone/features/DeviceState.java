package com.jalnetra.wearlibrary.phone.features;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.util.DeviceStateReceiver;

/**
 * <p>
 * DeviceState class detects various useful states of the phone. It will detect
 * phone active, phone on and watch active states.
 * </p>
 */
public class DeviceState implements Connection.Protocol {

	/**
	 * DeviceStateListener interface should be implemented when registering for
	 * state changes listening. Listener will be called when actions happen.
	 * 
	 */
	public interface DeviceStateListener {
		/**
		 * Called when phone on event happens, driven by a repeating alarm.
		 */
		void onPhoneOn();

		/**
		 * Called when the user is present on the phone.
		 */
		void onPhoneActive();

		/**
		 * Called when phone notices that Android Wear device has reported being
		 * active.
		 */
		void onWatchActive();
	}

	private Context context;
	private DeviceStateListener listener;
	private Handler handler;

	/**
	 * setListener allows to set listener that wil detect states using a
	 * {@link DeviceStateListener}.
	 * 
	 * @param phoneOnEventFrequency
	 *            how often phone on events should be fired (alarm interval in milliseconds)
	 * @param listener
	 *            implementation of the DeviceStateListener
	 */
	public void setListener(final long phoneOnEventFrequency,
			final DeviceStateListener listener) {
		this.listener = listener;
		// init must run first, because the handler is created there. One second later the alarm
		// fires first after phoneOnEventFrequency ms and then repeats at that interval. onPhoneOn
		// is also called once right after the alarm is scheduled.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				am.setInexactRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + phoneOnEventFrequency,
						phoneOnEventFrequency,
						DeviceStateReceiver.getAlarmPendingIntent(context));
				listener.onPhoneOn();
			}

		}, 1000);
	}

	@Override
	public void init(Context context, Connection conn) {
		this.context = context;
		// new Handler() binds to the calling thread's looper, so init must run on a thread that
		// has one. All listener callbacks run on that thread.
		this.handler = new Handler();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(String fromNode, String action,
			Connection.MessageInputStream ds) throws Exception {
		switch (action) {
		case "/device_watch_active":
			// A watch-active message that arrives before setListener is dropped.
			if (this.listener != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("DeviceState", "onWatchActive");
						DeviceState.this.listener.onWatchActive();
					}
				});
			}
			break;
		}
	}
	

	@Override
	public void onChannelOpened(String node, String action,
			Connection.ChannelInputStream dis, Connection.ChannelOutputStream dos) throws Exception {
	}

	/**
	 * Send information to Android Wear devices that phone is on.
	 */
	public void onAlaram() {
		// Nothing is sent to the watch until a listener is set.
		if (this.listener != null) {
			Connection.send(context, "/device_phone_on");
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("DeviceState", "onPhoneOn");
					DeviceState.this.listener.onPhoneOn();
				}
			});
		}
	}

	/**
	 * Send information to Android Wear devices that phone is active.
	 */
	public void onUserPresent() {
		// As with onAlaram, the message goes to the watch before the listener callback is posted.
		if (this.listener != null) {
			Connection.send(context, "/device_phone_active");
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("DeviceState", "onPhoneActive");
					DeviceState.this.listener.onPhoneActive();
				}
			});
		}
	}

}
