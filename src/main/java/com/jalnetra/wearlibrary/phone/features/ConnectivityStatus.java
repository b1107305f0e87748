/*
 * Gathers the phone's connectivity state and pushes it to wearables as a "/connectivity_update"
 * message. init registers, on the main thread, a listener that caches the mobile signal level.
 * updateConnectivityStatus reads the active network type, the telephony network type, the Wi-Fi
 * strength and the Wi-Fi connection flag into fields, then sends them. An update runs when a
 * "/connectivity_query" message arrives (posted to the main thread) or when onConnectivityChange
 * is called. onConnectivityChange also compares the Wi-Fi flag with a persisted copy and notifies
 * the listener only when the two differ.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * ConnectivityStatus protocol sends connectivity status over to Android Wear devices.
 */
public class ConnectivityStatus implements Connection.Protocol {
	private int mobileSignalStrength;
	private boolean isWifiConnected;
	private int wifiSignalStrength;
	private PhoneStateListener phoneStateListener;
	private int conNetworkType;
	private int telNetworkType;
	private Handler handler;
	private OnConnectivityChangeListener listener;
	private Context context;
	/**
	 * Starts at 4 and is overwritten only by the signal listener. Until a reading arrives, or if
	 * reading the level fails, the last value (initially 4) is what gets sent.
	 */
	private int mobileSignalLevel = 4;

	/**
	 * Called when connectivity status changes on phone. Sends updated status to Android Wear devices.
	 */
	public void onConnectivityChange() {
		// Must run first, because the change check below reads the isWifiConnected value that this
		// refresh has just set.
		this.updateConnectivityStatus();
		if (this.isWifiConnectionChange(this.context, this.isWifiConnected)) {
			if (this.listener != null) {
				this.listener.onWifiConnectivityChanged(this.isWifiConnected);
			}
		}
	}

	private static boolean isWifiConnectionChange(Context context,
			boolean isConnected) {
		SharedPreferences prefs = context.getSharedPreferences("Connection",
				Context.MODE_PRIVATE);
		// The stored flag defaults to false, so a first call while Wi-Fi is off reports no change.
		// A real change is saved before returning true, so repeated calls with the same state
		// report it only once.
		if (prefs.getBoolean("IsWifiConnected", false) != isConnected) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("IsWifiConnected", isConnected);
			edit.commit();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Used when monitoring wifi changes to specify how changes are subscribed to.
	 * 
	 */
	public interface OnConnectivityChangeListener {
		/**
		 * Called whenever wifi state changes.
		 */
		public void onWifiConnectivityChanged(boolean isConnected);
	}

	@Override
	public void init(final Context context, Connection conn) {
		this.context = context;
		// The handler is bound to the main looper, so both the listener registration here and the
		// queried updates run on the main thread.
		this.handler = new Handler(Looper.getMainLooper());
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				phoneStateListener = new PhoneStateListener() {
					@Override
					public void onSignalStrengthsChanged(
							SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);
						// read the level through reflection
						try {
							Method method = signalStrength.getClass()
									.getDeclaredMethod("getLevel");
							method.setAccessible(true);
							// Any failure of the reflective call is swallowed, and the previous
							// level is kept.
							mobileSignalLevel = (Integer) method.invoke(
									signalStrength, (Object[]) null);
						} catch (Exception ee) {
						}
					}
				};
				tm.listen(phoneStateListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		});
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(String fromNode, String action,
			Connection.MessageInputStream ds) throws Exception {
		switch (action) {
		case "/connectivity_query":
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					updateConnectivityStatus();
				}
			});
			break;
		}
	}

	@Override
	public void onChannelOpened(String node, String action,
			Connection.ChannelInputStream dis, Connection.ChannelOutputStream dos) {
	}

	private void updateConnectivityStatus() {
		try {
			ConnectivityManager cm = (ConnectivityManager) this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			isWifiConnected = netInfo != null
					&& netInfo.getType() == ConnectivityManager.TYPE_WIFI;

			// -1 stands for no active network in the message.
			conNetworkType = cm.getActiveNetworkInfo() != null ? cm
					.getActiveNetworkInfo().getType() : -1;

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			telNetworkType = tm.getNetworkType();

			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Reset on each run, so it stays 0 when Wi-Fi is off, when there is no connection
			// info, when no scan result matches the connected BSSID, or when the scan lookup
			// throws.
			wifiSignalStrength = 0;
			if ((wm.getConnectionInfo() != null)
					&& (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
				try {
					@SuppressWarnings("null")
					List<ScanResult> results = wm.getScanResults();
					for (ScanResult result : results) {
						if (result.BSSID.equals(wm.getConnectionInfo()
								.getBSSID())) {
							int level = WifiManager.calculateSignalLevel(wm
									.getConnectionInfo().getRssi(),
									result.level);
							// Scaled to 0..4. A zero scan level gives 0. Otherwise
							// level*100/result.level is divided by 25 and clamped: a quotient of
							// 60 gives 60/25 = 2, and 130 gives 5, which is clamped to 4.
							wifiSignalStrength = Math
									.max(0,
											Math.min(
													4,
													(result.level == 0 ? 0
															: (level * 100 / result.level)) / 25));
						}
					}
				} catch (Exception e) {
				}
			}

			mobileSignalStrength = Math.max(0, Math.min(4, mobileSignalLevel));

			// The field order here is the wire format: two ints for the network types, two ints
			// for the strengths, then the Wi-Fi boolean. The reader must read them in the same
			// order.
			Connection.send(context, "/connectivity_update",
					new Connection.MessageDataProvider() {
						@Override
						public void fillData(Connection.MessageOutputStream data)
								throws IOException {
							data.writeInt(conNetworkType);
							data.writeInt(telNetworkType);
							data.writeInt(wifiSignalStrength);
							data.writeInt(mobileSignalStrength);
							data.writeBoolean(isWifiConnected);
						}
					});
		} catch (Exception e) {
			// An exception anywhere above is only printed, and no update is sent for this round.
			e.printStackTrace();
		}
	}
}
