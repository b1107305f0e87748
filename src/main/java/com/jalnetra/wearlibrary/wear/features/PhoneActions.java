/*
 * Each action stays in the pending map under a random id from the moment execute posts it until a
 * timeout, a success or a failure removes it. Whichever comes first wins, and later answers for
 * that id find nothing and are dropped. Every read and write of the map, the started flag and the
 * callbacks happens inside runnables on the one Handler made in init, so the map needs no locking.
 * The PendingAction itself is the timeout runnable, which lets finish cancel it with
 * removeCallbacks.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Executes actions on the phone: "/phoneaction_execute" is resent every second until the phone
 * reports it started; the phone's success or failure is confirmed and handed to the callbacks, and
 * no answer within the timeout ends the action with onTimeout. Callbacks run on the main thread.
 */
public class PhoneActions implements Connection.Protocol {
    public interface PhoneActionCallback {
        void onSuccess();

        void onTimeout();

        void onFail(String reason);
    }

    /**
     * Both are in milliseconds. With no answer at all, the action is sent at 0 s, 1 s, 2 s and so
     * on, about thirty times, until the 30 s timeout removes it and the next resend finds it gone.
     */
    private static final long DEFAULT_TIMEOUT = 30000;
    private static final long RESEND_INTERVAL = 1000;

    private Context context;
    private Handler handler;
    private Random random = new Random();
    private Map<Long, PendingAction> pending = new HashMap<>();

    private class PendingAction implements Runnable {
        final long id;
        final PhoneActionCallback[] callbacks;
        /**
         * Set by the phone's started message, this only stops the resending; the timeout keeps
         * running, so a started action that never reports success or failure still ends in
         * onTimeout.
         */
        boolean started;

        PendingAction(long id, PhoneActionCallback... callbacks) {
            this.id = id;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            if (pending.remove(id) != null) {
                for (PhoneActionCallback callback : callbacks) {
                    // The array can hold null, as with the single null passed by execute(context,
                    // action).
                    if (callback != null) {
                        callback.onTimeout();
                    }
                }
            }
        }
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        handler = new Handler();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
        case "/phoneaction_execute_started":
            final long startedId = ds.readLong();
            // Posted like every other map access, so it runs on the handler's thread; an id that
            // already finished or timed out is ignored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PendingAction action = pending.get(startedId);
                    if (action != null) {
                        action.started = true;
                    }
                }
            });
            break;
        case "/phoneaction_execute_success":
            finish(node, ds.readLong(), null);
            break;
        case "/phoneaction_execute_failed":
            // The message holds the id, then the reason text, in this order.
            long failedId = ds.readLong();
            finish(node, failedId, ds.readUTF());
            break;
        }
    }

    private void finish(String node, final long id, final String failReason) {
        // The confirmation goes back to the answering node even when the action is no longer
        // pending, for example after its timeout.
        Connection.sendTo(context, node, "/phoneaction_execute_confirmed", new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeLong(id);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                PendingAction action = pending.remove(id);
                if (action == null) {
                    return;
                }
                // Cancels the pending timeout; the resend chain is not removed but stops at its
                // next run, because the id is gone from the map.
                handler.removeCallbacks(action);
                for (PhoneActionCallback callback : action.callbacks) {
                    if (callback == null) {
                        continue;
                    }
                    if (failReason == null) {
                        callback.onSuccess();
                    } else {
                        callback.onFail(failReason);
                    }
                }
            }
        });
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    /**
     * Sends without a callback and uses the 30 s default timeout.
     */
    public static void execute(Context context, Serializable action) {
        execute(context, action, DEFAULT_TIMEOUT, (PhoneActionCallback) null);
    }

    public static void execute(Context context, Serializable action, PhoneActionCallback callback) {
        execute(context, action, DEFAULT_TIMEOUT, callback);
    }

    /**
     * Both callbacks get the same outcome, callback first, then internalCallback.
     */
    public static void execute(Context context, Serializable action, PhoneActionCallback callback, PhoneActionCallback internalCallback) {
        Connection.get(context, PhoneActions.class).execute(action, DEFAULT_TIMEOUT, callback, internalCallback);
    }

    public static void execute(Context context, Serializable action, long timeout, PhoneActionCallback callback) {
        Connection.get(context, PhoneActions.class).execute(action, timeout, callback);
    }

    private void execute(final Serializable action, final long timeout, final PhoneActionCallback... callbacks) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The timeout is scheduled before the first send, so it counts from now and not
                // from the phone's first answer.
                PendingAction pendingAction = new PendingAction(random.nextLong(), callbacks);
                pending.put(pendingAction.id, pendingAction);
                handler.postDelayed(pendingAction, timeout);
                send(pendingAction, action, timeout);
            }
        });
    }

    private void send(final PendingAction pendingAction, final Serializable action, final long timeout) {
        // Ends the resend chain once the phone has reported the start, or once the action has
        // finished or timed out.
        if (pendingAction.started || !pending.containsKey(pendingAction.id)) {
            return;
        }
        Connection.send(context, "/phoneaction_execute", new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeLong(pendingAction.id);
                // The phone is told the timeout too.
                ds.writeLong(timeout);
                ds.writeObject(action);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send(pendingAction, action, timeout);
            }
        }, RESEND_INTERVAL);
    }
}
