/*
 * Turns messages arriving from the watch over Connection into Android intents started on the
 * phone. init stores the context, which onMessageReceived needs before any message can be handled.
 * Each path reads its own payload from the stream in a fixed order and builds one intent. Every
 * branch hands that intent to UserPresentBroadcastReceiver.startActivityWhenUserIsPresent instead
 * of starting it directly. Paths not listed in the switch are ignored, and the connection and
 * channel callbacks do nothing.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.marketing.PlayStore;
import com.jalnetra.wearlibrary.phone.util.UserPresentBroadcastReceiver;

import java.util.Map;

public class PhoneIntents implements Connection.Protocol {
    /**
     * Set by init and null until then, so messages must only arrive after init.
     */
    private Context context;

    public void init(Context context, Connection connection) {
        this.context = context;
    }

    public void onMessageReceived(String sender, String path, Connection.MessageInputStream in) throws Exception {
        switch (path) {
            // This path has no payload and relaunches this app through its own launcher intent.
            case "/intent_open_app":
                Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, startIntent);
                break;
            case "/intent_open_app_shop": {
                // The one UTF string is carried to the launched activity under the EXTRA_SHOW_SHOP
                // extra.
                String source = in.readUTF();
                Intent showShopIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                showShopIntent.putExtra("EXTRA_SHOW_SHOP", source);
                UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, showShopIntent);
                break;
            }
            case "/intent_open_play": {
                // The reads must match the order the sender wrote them in: package name first,
                // then source.
                String appPackageName = in.readUTF();
                String source = in.readUTF();
                Intent showAppIntent = PlayStore.getShowAppIntent(context, appPackageName, source);
                UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, showAppIntent);
                break;
            }
            case "/intent_share": {
                // The payload order is subject, text, then URI; an empty subject or text counts as
                // absent, because only non-empty strings are added as extras.
                String subject = in.readUTF();
                String text = in.readUTF();
                Uri uri = in.readUri();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // NEW_TASK is needed because the intent is started from a plain context rather
                // than an Activity.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (uri != null) {
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The type is guessed from the extension in the URI string; for example
                    // ".../photo.jpg" gives "jpg", which maps to "image/jpeg".
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    if (extension != null) {
                        shareIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    // Without a URI, the share carries text only.
                    shareIntent.setType("text/plain");
                }
                if (subject.length() > 0) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (text.length() > 0) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                }
                UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, shareIntent);
                break;
            }
            case "/intent_open_url": {
                String url = in.readUTF();
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(Uri.parse(url));
                // setFlags replaces any earlier flags; NO_HISTORY keeps the viewer out of the back
                // stack once the user leaves it.
                urlIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, urlIntent);
                break;
            }
            case "/intent_open_youtube": {
                String videoId = in.readUTF();
                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
                // The id is prefixed with the vnd.youtube scheme, so "abc" becomes
                // "vnd.youtube:abc" for a handler of that scheme.
                youtubeIntent.setData(Uri.parse("vnd.youtube:" + videoId));
                youtubeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, youtubeIntent);
                break;
            }
            case "/intent_open_activity": {
                String className = in.readUTF();
                Map<String, ?> extras = (Map<String, ?>) in.readObject();
                Intent activityIntent = new Intent();
                // The class name is resolved inside this app's own package.
                activityIntent.setComponent(new ComponentName(context, className));
                // Only String, Boolean and Integer values are copied; values of other types are
                // skipped without notice.
                for (Map.Entry<String, ?> entry : extras.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        activityIntent.putExtra(entry.getKey(), (String) entry.getValue());
                    } else if (entry.getValue() instanceof Boolean) {
                        activityIntent.putExtra(entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
                    } else if (entry.getValue() instanceof Integer) {
                        activityIntent.putExtra(entry.getKey(), (int) (Integer) entry.getValue());
                    }
                }
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, activityIntent);
                break;
            }
        }
    }

    public void onConnected() {
    }

    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
