package com.jalnetra.common.gcm;

import android.os.Bundle;

/**
 * The notification a push message asks to show: title and text.
 */
public class ShowNotificationActionData
{
    public final String title;
    public final String text;

    public ShowNotificationActionData(String title, String text)
    {
        this.title = title;
        this.text = text;
    }

    /**
     * The data of a push message with action "show_notification", or null for any other message.
     */
    public static ShowNotificationActionData fromMessage(Bundle data)
    {
        if (data == null || !"show_notification".equals(data.getString("action")))
            return null;
        return new ShowNotificationActionData(data.getString("title"), data.getString("text"));
    }
}
