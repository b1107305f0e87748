/*
 * Tracks whether the companion watch app can be reached and reports it to a Callback as one of the
 * numeric status codes 0 to 8, with a long and a short localized text for each. checkInstallStatus
 * first checks the phone's wear companion package and either reports a final state at once or
 * starts tryPingRepeated, which sends "/ping" every two seconds on the handler. Any incoming
 * message sets status 8, stores an installed flag in shared preferences, reports it and runs the
 * pending runnables. init must run first, because it supplies the context and handler that every
 * other method uses.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class InstallStatus implements Connection.Protocol {

	/**
	 * Result of checkAndroidWearApp; NOT_INSTALLED and OUTDATED become status codes 0 and 1 in
	 * checkInstallStatus.
	 */
	public enum AndroidWearAppState {
		OK,
		NOT_INSTALLED,
		OUTDATED
	}
	
	public interface Callback {
		/**
		 * status is one of the codes 0 to 8 handled in the two text switches; message is the long
		 * text and messageShort the short label.
		 */
		void onStatusChanged(int status, String message, String messageShort);
	}
	
	/**
	 * Milliseconds between pings, also used as the divisor that turns maxInstallTime into a number
	 * of polls.
	 */
	private static final long POLL_INTERVAL = 2000;
	
	private List<Runnable> runnables = new ArrayList<Runnable>();
	private Callback callback;
	private Context context;
	private String appName;
	private Handler handler;
	/**
	 * Polls done in the current round; checkInstallStatus resets it before polling starts.
	 */
	private int appConnectionTrys;
	/**
	 * Current status code, 8 meaning connected; it holds 0 until something assigns it.
	 */
	private int status;
	
	
	@Override
	public void init(Context context, Connection connection) {
		this.context = context;
		// A Handler built without a Looper binds to the calling thread's looper, so init must run
		// on a looper thread; every posted runnable runs there.
		handler = new Handler();
	}

	@Override
	public void onConnected() {
		
	}

	@Override
	public void onMessageReceived(final String node, String path, Connection.MessageInputStream ds) throws Exception {
		// any message from the watch app means it is installed and connected
		if (status == 8) {
			return;
		}
		// Setting the status before posting makes later messages return at the check above, so the
		// runnable is posted once per change to connected.
		status = 8;
		// Reporting and the pending runnables run on the handler's thread rather than the thread
		// that delivered the message.
		handler.post(new Runnable() {

			@Override
			public void run() {
				setInstalled();
				reportStatus(status);
				// Each pending runnable runs once and the list is then cleared, so a later
				// connection does not run it again.
				for(Runnable r : runnables) {
					r.run();
				}
				runnables.clear();
			}
			
		});
	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
		
	}

	
	/**
	 * Does nothing until checkInstallStatus has set a callback.
	 */
	private void reportStatus(int status) {
		if (callback != null) {
			callback.onStatusChanged(status, getStatusText(status), getStatusShortText(status));
		}
	}
	
	/**
	 * Codes 0, 1, 2, 4 and 6 share the "not connected" label; any code outside 0 to 8 gives an
	 * empty string.
	 */
	private String getStatusShortText(int status) {
		String s = "";
		switch(status) {
		case 0: // android wear app not installed
			s = context.getString(R.string.status_not_connected);
			break;
		case 1: // android wear app outdated
			s = context.getString(R.string.status_not_connected);
			break;
		case 2: // phone/bt not connected
			s = context.getString(R.string.status_not_connected);
			break;
		case 3: // installing
			s = context.getString(R.string.status_installing);
			break;
		case 4: // install error
			s = context.getString(R.string.status_not_connected);
			break;
		case 5: // connecting
			s = context.getString(R.string.status_connecting);
			break;
		case 6: // connection failed
			s = context.getString(R.string.status_not_connected);
			break;
		case 7: // wear app not updated
			s = context.getString(R.string.status_updating);
			break;
		case 8: // everything is fine
			s = context.getString(R.string.status_connected);
			break;
		}
		return s;
	}

	/**
	 * Code 8 formats appName into its text, so checkInstallStatus must have set appName first;
	 * unknown codes give an empty string.
	 */
	private String getStatusText(int status) {
		String s = "";
		switch(status) {
		case 0: // android wear app not installed
			s = context.getString(R.string.status_no_android_wear);
			break;
		case 1: // android wear app outdated
			s = context.getString(R.string.status_android_wear_outdated);
			break;
		case 2: // phone/bt not connected
			s = context.getString(R.string.status_no_connection);
			break;
		case 3: // installing
			s = context.getString(R.string.status_installing_message);
			break;
		case 4: // install error
			s = context.getString(R.string.status_install_error);
			break;
		case 5: // connecting
			s = context.getString(R.string.status_connecting_text);
			break;
		case 6: // connection failed
			s = context.getString(R.string.status_connection_error);
			break;
		case 7: // wear app not updated
			s = context.getString(R.string.status_updating_message);
			break;
		case 8: // everything is fine
			s = context.getString(R.string.status_connected_text, appName);
			break;
		}
		return s;
	}

	
	/**
	 * A version code at or above the fixed threshold counts as OK and anything lower as OUTDATED;
	 * NameNotFoundException means the package is absent.
	 */
	public AndroidWearAppState checkAndroidWearApp() {
		try {
			final String wearPackage = "com.google.android.wearable.app";
			PackageInfo pi = context.getPackageManager().getPackageInfo(wearPackage, PackageManager.GET_ACTIVITIES);
			return pi.versionCode >= 702113877 ? AndroidWearAppState.OK : AndroidWearAppState.OUTDATED;
		} catch (PackageManager.NameNotFoundException e) {
			return AndroidWearAppState.NOT_INSTALLED;
		}
	}

	
	public boolean isAppConnected() {
		return status == 8;
	}
	
	/**
	 * maxInstallTime is in milliseconds and appName is a string resource id. An existing
	 * connection takes precedence over the package check, and the not installed or outdated states
	 * are reported once without polling.
	 */
	public void checkInstallStatus(int maxInstallTime, int appName, Callback callback) {
		this.callback = callback;
		this.appName = context.getString(appName);
		final AndroidWearAppState state = checkAndroidWearApp();
		
		if (isAppConnected()) {
			reportStatus(status);
		} else if (state == AndroidWearAppState.NOT_INSTALLED) {
			status = 0;
			reportStatus(status);
		} else if (state == AndroidWearAppState.OUTDATED) {
			status = 1;
			reportStatus(status);
		} else {
			// The persisted flag is set the first time the watch answers, so a first run shows
			// installing (3) and later runs show connecting (5), or updating (7) when the versions
			// are incompatible.
			if (isInstalled()) {
				if(Connection.areIncompatibleVersions(context)) {
					status = 7;					
				} else {
					status = 5; // connecting
				}
			} else {
				status = 3; // installing...
			}
			reportStatus(status);
			// Resetting the counter gives each check its own allowance.
			appConnectionTrys = 0;
			tryPingRepeated(maxInstallTime);
		}
	}
	
	
	/**
	 * Pings at once, then after two seconds stops quietly if connected, reports a timeout, or
	 * pings again.
	 */
	private void tryPingRepeated(final int maxInstallTime) {
		Connection.send(context, "/ping");
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isAppConnected()) {
					return;
				}
				// The counter is compared before it is incremented: maxInstallTime 60000 gives a
				// limit of 30, so the 32nd check, about 64 s in, reports install error 4.
				if (!isInstalled() && appConnectionTrys++ > maxInstallTime / POLL_INTERVAL) {
					status = 4; // install error
					reportStatus(status);
				} else if (isInstalled() && status == 7 && appConnectionTrys++ > maxInstallTime / POLL_INTERVAL) {
					status = 4; // install error
					reportStatus(status);
				} else if (isInstalled() && status != 7 && appConnectionTrys++ > 10) {
					status = 6; // connection failed
					reportStatus(status);
				} else {
					// Incompatible versions found mid-poll switch to updating (7) without
					// resetting the counter, so the maxInstallTime limit above then applies.
					if(status != 7 && Connection.areIncompatibleVersions(context)) {
						status = 7; // update wear app
						reportStatus(status);
						tryPingRepeated(maxInstallTime);
					} else {
						tryPingRepeated(maxInstallTime);
					}
				}
			}
			
		}, POLL_INTERVAL);
	}

	
	/**
	 * Reads the private "InstallStatus" preferences file; the flag is false until setInstalled
	 * runs.
	 */
	private boolean isInstalled() {
		return context.getSharedPreferences("InstallStatus", Context.MODE_PRIVATE).getBoolean("IsInstalled", false);
	}

	private void setInstalled() {
		// commit writes synchronously, so the flag is stored before the status is reported.
		context.getSharedPreferences("InstallStatus", Context.MODE_PRIVATE).edit().putBoolean("IsInstalled", true).commit();
	}
	
}
