/*
 * Opens watch-side apps for browsing, videos, photos, documents, messages, mail and Wi-Fi, plus
 * this library's pick and share activities. Most methods build an intent bound to one fixed
 * package and start it. When that package is missing (ActivityNotFoundException, or a null launch
 * intent), install is called instead. install asks the phone to open the Play Store page and, on
 * Wear 2, also opens the watch store after a toast. When a launched app needs a file on the phone,
 * grantUriPermission sends the phone a request naming that package and URI. The protocol callbacks
 * do nothing.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.PickActivity;
import com.jalnetra.wearlibrary.wear.activities.ShareActivity;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.YouTubeLinks;

import java.io.IOException;

public class WearIntents implements Connection.Protocol
{
	/**
	 * Extra keys carried by the ShareActivity intent and by the send intents to the messaging and
	 * mail packages.
	 */
	public static final String EXTRA_PHONE_FILE_URI = "EXTRA_PHONE_FILE_URI";
	public static final String EXTRA_PHONE_FILE_TYPE = "EXTRA_PHONE_FILE_TYPE";
	public static final String EXTRA_PHONE_FILE_THUMBNAIL = "EXTRA_PHONE_FILE_THUMBNAIL";

	public static final String EXTRA_VIDEO_ID =	"EXTRA_VIDEO_ID";

	public static final String EXTRA_IS_SIGN_IN = "EXTRA_IS_SIGN_IN";

	private static final String GRANT_PERMISSION = "/wear_apps_grant_permission";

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

	public static void openURL(Context context, String url)
	{
		// URLs recognized as videos go to the video app by id; every other URL goes to the
		// browser.
		String youTubeVideoId = YouTubeLinks.getYouTubeVideoId(url);
		if(youTubeVideoId != null) openYouTubeVideo(context, youTubeVideoId);
		else openWebURL(context, url);
	}

	public static void openWebURL(Context context, String url)
	{
		final String packageName = "com.jalnetra.wearbrowser";

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(packageName);
		// Tells the browser which app sent the URL.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		try
		{
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			install(context, packageName, R.string.install_wib);
		}
	}

	public static void openSignInURL(Activity context, int startSignInId, String url)
	{
		final String packageName = "com.jalnetra.wearbrowser";

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(packageName);
		intent.putExtra(EXTRA_IS_SIGN_IN, true);
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		try
		{
			// throws if the browser is not installed
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			// The result comes back to the activity's onActivityResult under startSignInId.
			context.startActivityForResult(intent, startSignInId);
		}
		catch(Exception e)
		{
			// Any exception lands here, not only a missing package, so any failure leads to the
			// install prompt.
			install(context, packageName, R.string.install_wib);
		}
	}

	public static void openWifiManager(Context context)
	{
		final String packageName = "com.jalnetra.wearwifi";

		// Returns null when the package is not installed or has no launcher activity. NEW_TASK is
		// added because the context need not be an Activity.
		Intent intent =	context.getPackageManager().getLaunchIntentForPackage(packageName);
		if(intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else
		{
			install(context, packageName, R.string.install_wearwifi);
		}
	}

	public static void openYouTube(Context context)
	{
		final String packageName = "com.jalnetra.weartube";

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if(intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else
		{
			install(context, packageName, R.string.install_weartube);
		}
	}

	public static void openYouTubeVideo(Context context, String videoId)
	{
		final String packageName = "com.jalnetra.weartube";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(packageName);
		intent.setData(Uri.parse("vnd.youtube:" + videoId));
		// NO_HISTORY keeps the player out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			install(context, packageName, R.string.install_weartube);
		}
	}

	public static void openPhoto(Context context, Uri phoneFileUri)
	{
		final String packageName = "com.jalnetra.wearphotos";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(packageName);
		intent.setDataAndType(phoneFileUri, "image/*");
		try
		{
			context.startActivity(intent);
			// The grant request is sent only after startActivity returns without throwing, so a
			// missing viewer never receives a grant.
			grantUriPermission(context, phoneFileUri, packageName);
		}
		catch(ActivityNotFoundException ex)
		{
			install(context, packageName, R.string.install_wearphotos);
		}
	}

	public static void openPdfDocument(Context context, Uri phoneFileUri)
	{
		final String packageName = "com.jalnetra.weardocuments";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(packageName);
		intent.setDataAndType(phoneFileUri, "application/pdf");
		try
		{
			context.startActivity(intent);
			grantUriPermission(context, phoneFileUri, packageName);
		}
		catch(ActivityNotFoundException ex)
		{
			install(context, packageName, R.string.install_weardocuments);
		}
	}

	public static void pickPhoto(Activity activity, int startPickPhoto, String phoneFileType)
	{
		final String packageName = "com.jalnetra.wearphotos";

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setPackage(packageName);
		// phoneFileType is a MIME type passed as the pick filter. The result comes back under
		// startPickPhoto.
		intent.setType(phoneFileType);
		try
		{
			activity.startActivityForResult(intent, startPickPhoto);
		}
		catch(ActivityNotFoundException ex)
		{
			install(activity, packageName, R.string.install_wearphotos);
		}
	}

	public static void showPickActivityChooser(Activity activity, int startPickFile, String phoneFileType)
	{
		// Opens this library's own chooser rather than a fixed package, so there is no install
		// fallback here.
		Intent intent = new Intent(activity, PickActivity.class);
		intent.setType(phoneFileType);
		activity.startActivityForResult(intent, startPickFile);
	}

	public static void showShareActivityChooser(Context context,
		final String subject, final String text)
	{
		// Text-only sharing: the file URI, type and thumbnail extras are all null.
		showShareActivityChooser(context, subject, text, null, null, null);
	}

	public static void showShareActivityChooser(Context context,
		final String subject, final String text,
		Uri phoneFileUri, String phoneFileType, byte[] phoneFileThumbnail)
	{
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra(EXTRA_PHONE_FILE_URI, phoneFileUri);
		intent.putExtra(EXTRA_PHONE_FILE_TYPE, phoneFileType);
		intent.putExtra(EXTRA_PHONE_FILE_THUMBNAIL, phoneFileThumbnail);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent);
	}

	public static void shareMessage(Context context, String subject, String text,
		Uri phoneFileUri, byte[] phoneFileThumbnail)
	{
		final String packageName = "com.jalnetra.wearmessages";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(EXTRA_PHONE_FILE_URI, phoneFileUri);
		intent.putExtra(EXTRA_PHONE_FILE_THUMBNAIL, phoneFileThumbnail);
		try
		{
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			install(context, packageName, R.string.install_wearmessages);
		}
	}

	public static void shareMail(Context context, String subject, String text,
		Uri phoneFileUri, byte[] phoneFileThumbnail)
	{
		final String packageName = "com.jalnetra.wearmail";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(EXTRA_PHONE_FILE_URI, phoneFileUri);
		intent.putExtra(EXTRA_PHONE_FILE_THUMBNAIL, phoneFileThumbnail);
		try
		{
			context.startActivity(intent);
			// A grant is requested only when a file is attached.
			if(phoneFileUri != null)
				grantUriPermission(context, phoneFileUri, packageName);
		}
		catch(ActivityNotFoundException ex)
		{
			install(context, packageName, R.string.install_wearmail);
		}
	}

	public static void openVideo(Context context, long videoId)
	{
		final String packageName = "com.jalnetra.wearvideos";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setPackage(packageName);
		// The video is chosen by its numeric id in EXTRA_VIDEO_ID; no data URI is set.
		intent.putExtra(EXTRA_VIDEO_ID, videoId);
		try
		{
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			install(context, packageName, R.string.install_wearvideos);
		}
	}

	private static void grantUriPermission(Context context, final Uri phoneFileUri, final String packageName)
	{
		Connection.send(context, GRANT_PERMISSION, new Connection.MessageDataProvider()
		{
			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException
			{
				ds.writeUTF(packageName);
				ds.writeUri(phoneFileUri);
			}
		});
	}


	/**
	 * text is a string resource id, shown either in the toast or passed to the confirmation
	 * animation.
	 */
	private static void install(final Context context, final String packageName, int text)
	{
		// The phone request is always sent first, whatever the watch version.
		PhoneIntents.openGooglePlay(context, packageName);
		if(VersionHelper.isAndroidWear2(context))
		{
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			// The no-argument Handler needs a Looper on the calling thread. The watch store opens
			// one second after the toast appears.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + packageName));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}, 1000);
		}
		else
		{
			// On watches that are not Wear 2, only ConfirmAnimation.showOpenOnPhone runs, with the
			// same text.
			ConfirmAnimation.showOpenOnPhone(context, text);
		}
	}
}
