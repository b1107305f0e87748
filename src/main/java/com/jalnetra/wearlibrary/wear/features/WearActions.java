/*
 * Actions from the phone are deserialized, matched to an executor by their exact runtime class,
 * and posted to the ExecutionQueue registered for that class. An action whose class was never
 * registered is read and then dropped without a trace.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.ExecutionQueue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the actions the phone sends with "/wearaction_execute" on the queue of the executor
 * registered for the action's class. No reply is sent.
 */
public class WearActions implements Connection.Protocol {
    public interface WearActionExecutor<T extends Serializable> {
        void execute(String node, T action) throws Exception;
    }

    /**
     * Both maps share their keys, because register always fills both, so a found executor always
     * has a queue.
     */
    private Map<Class, ExecutionQueue> queues = new HashMap<>();
    private Map<Class, WearActionExecutor> executors = new HashMap<>();

    @Override
    public void init(Context context, Connection connection) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(final String node, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
        case "/wearaction_execute":
            final Serializable action = (Serializable) ds.readObject();
            // Lookup by getClass() matches only the exact registered class, not a subclass of it.
            final WearActionExecutor executor = executors.get(action.getClass());
            if (executor != null) {
                queues.get(action.getClass()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A failing executor is logged and swallowed, so the exception does not
                        // leave the posted runnable.
                        try {
                            executor.execute(node, action);
                        } catch (Exception e) {
                            Log.e("WearActions", "Failed to execute " + action.getClass().getName(), e);
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    /**
     * Registering the same class again replaces both its queue and its executor.
     */
    public static <T extends Serializable> void register(Context context, Class<T> actionClass, ExecutionQueue queue, WearActionExecutor<T> executor) {
        WearActions actions = Connection.get(context, WearActions.class);
        actions.queues.put(actionClass, queue);
        actions.executors.put(actionClass, executor);
    }
}
