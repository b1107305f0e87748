/*
 * Runs action requests from the watch and reports their progress back to the node that sent them.
 * A "/phoneaction_execute" message carries an id, an ignored long and a serialized action, which
 * is dispatched by its runtime class to the executor on that class's ExecutionQueue. Start,
 * success and failure notices are resent once a second until the id appears in a stop set. posted
 * drops duplicate requests, executed stops start resends, and confirmed, filled from
 * "/phoneaction_execute_confirmed", stops result resends. Actions must be registered before their
 * requests arrive, because unregistered classes get no reply.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PhoneActions implements Connection.Protocol {
	
	/**
	 * Throwing PhoneActionException sends its text to the watch; any other exception sends an
	 * empty message.
	 */
	public interface PhoneActionExecutor<T extends Serializable> {
		void execute(final String node, T action) throws Exception, PhoneActionException;
	}
	
	/**
	 * Holds either literal text or a string resource id; getMessage uses the resource whenever its
	 * id is nonzero.
	 */
	public static class PhoneActionException extends Exception {
		private String msg;
		private int msgRes;
		public PhoneActionException(String msg) {
			this.msg = msg;
		}
		public PhoneActionException(int msgRes) {
			this.msgRes = msgRes;
		}
		public String getMessage(Context context) {
			return msgRes != 0 ? context.getString(msgRes) : msg;
		}
	}

	/**
	 * Keyed by exact class; because lookups use action.getClass(), a subclass of a registered
	 * class does not match.
	 */
	private Map<Class, ExecutionQueue> queues = new HashMap<Class, ExecutionQueue>();
	private Map<Class, PhoneActionExecutor> executors = new HashMap<Class, PhoneActionExecutor>();
	private Handler handler;
	/**
	 * Ids already received, so repeated deliveries of the same request are dropped.
	 */
	private Set<Long> posted = new HashSet<Long>();
	/**
	 * Ids whose execution has begun, which stops the start notice from being resent.
	 */
	private Set<Long> executed = new HashSet<Long>();
	/**
	 * Ids the watch has acknowledged, which stops the success and failure notices from being
	 * resent.
	 */
	private Set<Long> confirmed = new HashSet<Long>();
	private Context context;
	

	@Override
	public void init(Context context, Connection connection) {
		this.context = context;
		handler = new Handler();
	}


	@Override
	public void onConnected() {
		
	}


	@Override
	public void onMessageReceived(final String node, String path, Connection.MessageInputStream ds) throws Exception {
		switch (path) {
		case "/phoneaction_execute":
			final long id = ds.readLong();
			// This long is read only to keep the stream aligned before readObject.
			ds.readLong();
			final Serializable action = (Serializable) ds.readObject();
			
			final Class clazz = action.getClass();
			
			if (executors.containsKey(clazz) && !posted.contains(id)) {
				posted.add(id);
				sendStart(node, id, 5);
				final PhoneActionExecutor executor = executors.get(clazz);
				// register fills both maps together, so a class found in executors also has a
				// queue.
				queues.get(clazz).post(new Runnable() {

					@Override
					public void run() {
						try {
							// Recorded before execute so that pending start resends stop once the
							// action is running.
							executed.add(id);
							executor.execute(node, action);
							sendSuccess(node, id, 5);
						} catch (PhoneActionException e) {
							e.printStackTrace();
							sendFail(node, id, e.getMessage(context), 5);
						} catch (Exception e) {
							e.printStackTrace();
							sendFail(node, id, "", 5);
						}
					}
					
				});
			}
			break;
		case "/phoneaction_execute_confirmed":
			confirmed.add(ds.readLong());
			break;
		}
	}

	
	/**
	 * Calls itself through the handler: count 5 gives up to six sends one second apart, ending
	 * early once the id is in executed.
	 */
	private void sendStart(final String node, final long id, final int count) {
		if (executed.contains(id)) {
			return;
		}
		Connection.sendTo(context, node, "/phoneaction_execute_started", new Connection.MessageDataProvider() {

			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException {
				ds.writeLong(id);
			}
			
		});
		if (count > 0) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					sendStart(node, id, count - 1);
				}
				
			}, 1000);
		}
	}


	/**
	 * Same retry scheme as sendStart, ending early once the watch confirms the id.
	 */
	private void sendSuccess(final String node, final long id, final int count) {
		if (confirmed.contains(id)) {
			return;
		}
		Connection.sendTo(context, node, "/phoneaction_execute_success", new Connection.MessageDataProvider() {

			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException {
				ds.writeLong(id);
			}
			
		});
		if (count > 0) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					sendSuccess(node, id, count - 1);
				}
				
			}, 1000);
		}
	}

	
	/**
	 * Same retry scheme, with the message written after the id using writeUTF.
	 */
	private void sendFail(final String node, final long id, final String msg, final int count) {
		if (confirmed.contains(id)) {
			return;
		}
		Connection.sendTo(context, node, "/phoneaction_execute_failed", new Connection.MessageDataProvider() {

			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException {
				ds.writeLong(id);
				ds.writeUTF(msg);
			}
			
		});
		if (count > 0) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					sendFail(node, id, msg, count - 1);
				}
				
			}, 1000);
		}
	}

	
	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
		
	}

	public static <T extends Serializable> void register(Context context, ExecutionQueue queue, Class<T> actionClass, PhoneActionExecutor<T> executor) {
		// Registering the same class again replaces its queue and executor.
		Connection.get(context, PhoneActions.class).register(queue, actionClass, executor);
		
	}

	private <T extends Serializable> void register(ExecutionQueue queue, Class<T> actionClass, PhoneActionExecutor<T> phoneActionExecutor) {
		queues.put(actionClass, queue);
		executors.put(actionClass, phoneActionExecutor);
	}

}
