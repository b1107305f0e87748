/*
 * Builds complication data for watch faces from the values ComplicationsData holds under the id
 * getComplication returns. On creation each provider records its component under that id in a
 * static map and installs a listener, so a change to an id in ComplicationsData finds the provider
 * registered for it and asks the system to refresh its complications. On each update request the
 * values are refreshed, read and packed according to the requested type, with a tap action added;
 * types that cannot be filled are answered with noUpdateRequired.
 */
package com.jalnetra.wearlibrary.wear.complications;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.complications.ProviderUpdateRequester;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Complication provider serving what ComplicationsData holds for getComplication(). Watch faces
 * showing it are asked to update whenever ComplicationsData changes.
 */
public abstract class ComplicationProviderServiceBase extends ComplicationProviderService {

    /**
     * The provider service of each complication id, for update requests.
     */
    private static final Map<String, ComponentName> providers = new HashMap<>();

    public ComplicationProviderServiceBase() {
        super();
    }

    /**
     * @return the ComplicationsData id this provider serves.
     */
    protected abstract String getComplication();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens only when a provider is created, so an id whose service has not yet
        // been created has no entry and the listener skips its changes.
        providers.put(getComplication(), new ComponentName(this, getClass()));
        // The application context is captured so the listener holds no reference to this service.
        final Context context = getApplicationContext();
        ComplicationsData.setListener(new ComplicationsData.OnComplicationUpdateListener() {
            @Override
            public void onComplicationUpdate(String complicationId) {
                ComponentName provider = providers.get(complicationId);
                if (provider != null) {
                    // requestUpdateAll covers every complication this provider fills, not only one
                    // slot.
                    new ProviderUpdateRequester(context, provider).requestUpdateAll();
                }
            }
        });
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {
        String id = getComplication();
        // Refresh runs before the reads below so they see whatever it updates for this id.
        ComplicationsData.refresh(this, id);

        ComplicationText text = getText(ComplicationsData.getText(this, id));
        ComplicationText title = getText(ComplicationsData.getTitle(this, id));
        int iconRes = ComplicationsData.getIcon(this, id);
        // Resource id 0 means no icon, so every builder below gets a null icon.
        Icon icon = iconRes == 0 ? null : Icon.createWithResource(this, iconRes);
        byte[] image = ComplicationsData.getImage(this, id);

        ComplicationData.Builder builder = new ComplicationData.Builder(type);
        switch (type) {
            case ComplicationData.TYPE_SHORT_TEXT:
                builder.setShortText(text).setShortTitle(title).setIcon(icon);
                break;
            case ComplicationData.TYPE_LONG_TEXT:
                builder.setLongText(text).setLongTitle(title).setIcon(icon);
                // For long text the image is optional and added only when present.
                if (image != null)
                    builder.setSmallImage(Icon.createWithData(image, 0, image.length));
                break;
            case ComplicationData.TYPE_RANGED_VALUE:
                builder.setValue(ComplicationsData.getValue(this, id))
                        .setMinValue(ComplicationsData.getMinValue(this, id))
                        .setMaxValue(ComplicationsData.getMaxValue(this, id))
                        .setShortText(text).setIcon(icon);
                break;
            case ComplicationData.TYPE_ICON:
                // An icon-only complication with no icon keeps its previous data.
                if (icon == null) {
                    manager.noUpdateRequired(complicationId);
                    return;
                }
                builder.setIcon(icon);
                break;
            case ComplicationData.TYPE_SMALL_IMAGE:
                if (image == null) {
                    manager.noUpdateRequired(complicationId);
                    return;
                }
                builder.setSmallImage(Icon.createWithData(image, 0, image.length));
                break;
            default:
                // Types not listed above get no data, and the tap action below is skipped as well.
                manager.noUpdateRequired(complicationId);
                return;
        }
        // The complication id as request code gives each slot its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the current tap Intent.
        builder.setTapAction(PendingIntent.getActivity(this, complicationId,
                ComplicationsData.getTapActionIntent(this, id), PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateComplicationData(complicationId, builder.build());
    }

    /**
     * Null for an empty text. A text with a ComplicationsData date marker is shown with the date
     * formatted now in place of the marker.
     */
    private static ComplicationText getText(String text) {
        // Empty text becomes null so the builder leaves that field unset.
        if (text.length() == 0)
            return null;
        String pattern = ComplicationsData.getSimpleDateFormatPattern(text);
        if (pattern != null) {
            // Example: for "Next: SimpleDateFormat{HH:mm}!" with pattern HH:mm at 14:05,
            // surrounding is "Next: ", then the formatted "14:05", then the tail after the first
            // "}" past it, "!", giving "Next: 14:05!". The date is formatted once per update, so
            // the shown time changes only when the complication is updated again.
            String surrounding = text.substring(0, text.indexOf("SimpleDateFormat{"));
            text = surrounding + new SimpleDateFormat(pattern).format(new Date())
                    + text.substring(text.indexOf("}", surrounding.length()) + 1);
        }
        return ComplicationText.plainText(text);
    }
}
