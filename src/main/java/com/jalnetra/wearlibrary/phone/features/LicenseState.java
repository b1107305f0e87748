/*
 * Keeps license and bundle purchase flags in the private "Licenses" preferences and shares the
 * license state with the watch. updateLicenseState merges new flags into the stored ones, then
 * notifies the registered instance's listener and broadcasts "/license_update". When a node sends
 * "/license_query", onMessageReceived replies to that node with the stored full-version flag. The
 * static getters read the preferences directly and need no instance.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.phone.connection.Connection;

public class LicenseState implements Connection.Protocol {
	
	/**
	 * Called by updateLicenseState after the merged flags have been saved.
	 */
	public interface OnUpdateLicensedListener {
		void onUpdateLicensed();
	}

	private OnUpdateLicensedListener onUpdateLicensedListener;
	private Context context;

	@Override
	public void init(Context context, Connection connection) {
		this.context = context;
	}

	@Override
	public void onConnected() {
		
	}

	@Override
	public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
		switch (path) {
		case "/license_query":
			// Replies only to the node that asked, with the stored flag.
			Connection.sendTo(context, node, "/license_update", LicenseState.isFullVersion(context));
			break;
		}
	}
	
	
	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
		
	}

	
	public static void updateLicenseState(Context context, boolean isLicensed, boolean is5Bundle, boolean isFlatBundle, boolean isEssentialsBundle) {
	    SharedPreferences pref = context.getSharedPreferences("Licenses", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    // OR with the stored value makes each flag sticky: if Licensed is stored true, a call with
	    // false leaves it true.
	    editor.putBoolean("Licensed", isLicensed || pref.getBoolean("Licensed", false));
	    editor.putBoolean("Bundle", is5Bundle || pref.getBoolean("Bundle", false));
	    editor.putBoolean("FlatBundle", isFlatBundle || pref.getBoolean("FlatBundle", false));
	    editor.putBoolean("EssentialsBundle", isEssentialsBundle || pref.getBoolean("EssentialsBundle", false));
	    editor.commit();

	    LicenseState instance = Connection.get(context, LicenseState.class);
	    
	    // With no registered instance, the flags are still saved but no listener is called and
	    // nothing is sent.
	    if (instance == null) return;
	    
		if (instance.onUpdateLicensedListener != null) {
			instance.onUpdateLicensedListener.onUpdateLicensed();
		}
		// Sends the isLicensed argument, not the merged flag saved above.
		Connection.send(context, "/license_update", isLicensed);
	}

	public static void setOnUpdateLicensedListenerListener(Context context, OnUpdateLicensedListener listener) {
		// Each instance holds one listener, and a new call replaces the previous one.
		Connection.get(context, LicenseState.class).onUpdateLicensedListener = listener;
	}
	
	
	/**
	 * Returns true only if the full license is purchased
	 * without a bundle or additional premium bundle.
	 */
	public static boolean isSingleFullVersion(Context context) {
		// Example: Licensed and Bundle both true makes isFlatBundle true, so this returns false.
		return isFullVersion(context) && !isFlatBundle(context) && !isEssentialsBundle(context);
	}
	
	/**
	 * Returns true if the full license flag is stored.
	 */
	public static boolean isFullVersion(Context context) {
	    return context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).getBoolean("Licensed", false);
	}
	
	
	/**
	 * Essentials bundle, unless a flat bundle is present.
	 */
	public static boolean isEssentialsBundle(Context context) {
	    return context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).getBoolean("EssentialsBundle", false) && !isFlatBundle(context);
	}
	

	/**
	 * Either the classic bundle or the flat bundle.
	 */
	public static boolean isFlatBundle(Context context) {
	    // The "Bundle" key holds the is5Bundle flag from updateLicenseState; either key being true
	    // also makes isEssentialsBundle false.
	    return context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).getBoolean("Bundle", false) || context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).getBoolean("FlatBundle", false);
	}

}
