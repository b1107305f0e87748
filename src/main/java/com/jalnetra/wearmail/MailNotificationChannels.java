/*
 * Sets up the notification channels for mail. init first runs the shared base setup from
 * NotificationChannels, then creates one low-importance channel with id "mail" for sync
 * notifications. Code that posts sync notifications names the channel through
 * SYNC_NOTIFICATION_CHANNEL_ID, which is the id init creates. Each hooked method reports entry and
 * thrown errors to RT when the toggles are set.
 */
package com.jalnetra.wearmail;

import android.app.NotificationManager;
import android.content.Context;

import com.jalnetra.util.NotificationChannels;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

@ClassMetadata(clazz = -4514057230062929220L, container = -4514057230062929220L, user = true)
public class MailNotificationChannels extends NotificationChannels {
    @OnEnterToggle
    private static boolean onEnterToggle;
    @OnThrowToggle
    private static boolean onThrowToggle;
    static {
        RT.onClassInit(MailNotificationChannels.class);
    }

    /**
     * Channel id passed to createChannel in init; a notification posted with this id goes to the
     * mail sync channel.
     */
    @FieldMetadata(field = -1343816935493027488L)
    public static final String SYNC_NOTIFICATION_CHANNEL_ID = "mail";

    @MethodMetadata(method = 1033291931912363952L)
    public MailNotificationChannels() {
        super();
        try {
            if (onEnterToggle) {
                RT.onEnter(-580794629431715840L, null);
            }
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, -580794629431715840L, null);
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = 3958856624688730683L)
    public static void init(Context context) {
        try {
            if (onEnterToggle) {
                RT.onEnter(7954076250450691781L, null, context);
            }
            // The base setup runs before the mail channel is added; the same text is given as both
            // the channel's name and its description, and low importance means its notifications
            // make no sound.
            NotificationChannels.init(context);
            NotificationChannels.createChannel(context,
                                               SYNC_NOTIFICATION_CHANNEL_ID,
                                               "Mail sync notifications",
                                               "Mail sync notifications",
                                               NotificationManager.IMPORTANCE_LOW);
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, 7954076250450691781L, null, context);
            }
            throw $throwable$;
        }
    }
}
