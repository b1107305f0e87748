/*
 * Sends one-way requests from the watch to the phone, each identified by its own path constant.
 * The requests ask the phone to open the companion app or its shop page, an activity with extras,
 * a Play Store page, a URL, a video id, or a share chooser. The protocol callbacks are empty, so
 * incoming messages and channels are ignored.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.net.Uri;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.Map;

public class PhoneIntents implements Connection.Protocol
{
	/**
	 * These path strings select the request type on the receiving side and must match the strings
	 * it expects.
	 */
	private static final String OPEN_ACTIVITY = "/intent_open_activity";
	private static final String OPEN_APP = "/intent_open_app";
	private static final String OPEN_APP_SHOP = "/intent_open_app_shop";
	private static final String OPEN_GOOGLE_PLAY = "/intent_open_play";
	private static final String OPEN_URL = "/intent_open_url";
	private static final String OPEN_YOUTUBE = "/intent_open_youtube";
	private static final String SHARE_INTENT = "/intent_share";

	@Override
	public void init(Context context, Connection conn)
	{
	}

	@Override
	public void onConnected()
	{
	}

	@Override
	public void onDisconnected()
	{
	}

	@Override
	public void onMessageReceived(String node, String path, Connection.MessageInputStream ds)
		throws Exception
	{
	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in,
		Connection.ChannelOutputStream out) throws Exception
	{
	}

	public static void openCompanionApp(Context context)
	{
		// Carries no payload beyond the path itself.
		Connection.send(context, OPEN_APP);
	}

	public static void openCompanionAppShop(Context context, String source)
	{
		Connection.send(context, OPEN_APP_SHOP, source);
	}

	/**
	 * Payload order is the class name as UTF, then the extras map via writeObject; the receiver
	 * must read them in that order.
	 */
	public static void openActivity(Context context, final String className,
		final Map<String, ?> extras)
	{
		Connection.send(context, OPEN_ACTIVITY, new Connection.MessageDataProvider()
		{
			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException
			{
				ds.writeUTF(className);
				ds.writeObject(extras);
			}
		});
	}

	/**
	 * Opens this app's Play Store page on the phone, where its companion is installed from.
	 */
	public static void installPhoneApp(Context context)
	{
		openGooglePlay(context, context.getPackageName());
	}

	public static void openGooglePlay(Context context, String appId)
	{
		// Uses "watch" as the default referrer.
		openGooglePlay(context, appId, "watch");
	}

	public static void openGooglePlay(Context context, String appId, String referrer)
	{
		Connection.send(context, OPEN_GOOGLE_PLAY, appId, referrer);
	}

	public static void openUrl(Context context, String url)
	{
		Connection.send(context, OPEN_URL, url);
	}

	public static void openYoutube(Context context, String youtubeId)
	{
		Connection.send(context, OPEN_YOUTUBE, youtubeId);
	}

	/**
	 * Payload order is subject, text, then the URI.
	 */
	public static void showShareActivityChooser(Context context,
		final String subject, final String text, final Uri phoneFileUri)
	{
		Connection.send(context, SHARE_INTENT, new Connection.MessageDataProvider()
		{
			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException
			{
				ds.writeUTF(subject);
				ds.writeUTF(text);
				ds.writeUri(phoneFileUri);
			}
		});
	}
}
