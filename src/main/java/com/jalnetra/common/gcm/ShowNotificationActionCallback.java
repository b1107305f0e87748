package com.jalnetra.common.gcm;

/**
 * Told about every push message that carried a notification to show.
 */
public interface ShowNotificationActionCallback
{
    void dataReceived(ShowNotificationActionData data);
}
