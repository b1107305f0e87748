package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

/**
 * HTTP bridge allows Android Wear device to connect to localhost
 * port on the phone using channel.
 */
public class HttpBridge implements Connection.Protocol {

	private int port;
	private Connection connection;

	@Override
	public void init(Context context, Connection conn) {
		this.connection = conn;
	}

	/**
	 * Must be given a nonzero port before channels arrive; while the port is 0, bridge channels
	 * are not served.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(String fromNode, String action,
			Connection.MessageInputStream ds) throws Exception {
	}

	@Override
	public void onChannelOpened(String fromNode, String action,
			Connection.ChannelInputStream dis, Connection.ChannelOutputStream dos) throws Exception {
		switch (action) {
		// request was from watch
		case "/http_bridge_channel_uncompressed":
			// Zero is the unset value, so no socket is attempted.
			if (this.port != 0) {
				createSocketBridge(dis, dos);
			}
			break;
		}
	}

	private void createSocketBridge(final InputStream channelIn,
			final OutputStream channelOut) {
		// Connecting and copying run on new threads, so onChannelOpened returns without waiting on
		// the socket.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A random tag in 0..9999, used only in log lines and thread names; two
				// connections can share the same tag.
				int id = new Random().nextInt(10000);
				try {
					Socket socket = new Socket("127.0.0.1", port);
					OutputStream socketOut = socket.getOutputStream();
					InputStream socketIn = socket.getInputStream();

					createBridge(id, socketIn, socketOut, channelIn, channelOut);

					Log.d("Bridge", "Connection " + id + " created");
				} catch (IOException e) {
					Log.d("Bridge", "Connection " + id + " failed "
							+ e.getMessage());
					// On a failed connect, the channel streams are closed so the wearable side
					// sees the channel end.
					try {
						channelOut.close();
						channelIn.close();
					} catch (IOException e1) {
					}
				}
			}
		}).start();
	}

	private void createBridge(final int id, final InputStream socketIn,
			final OutputStream socketOut, final InputStream channelIn,
			final OutputStream channelOut) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int count;
					byte[] buff = new byte[2000];

					// Copies until the channel reports end of stream, writing each read's byte
					// count straight to the socket.
					while ((count = channelIn.read(buff, 0, buff.length)) != -1) {
						socketOut.write(buff, 0, count);
					}

					Log.d("Bridge", "Connection " + id + " channel EOF");
				} catch (IOException e) {
					Log.d("Bridge", "Connection " + id
							+ " channel IOException " + e.getMessage());
				}
				// Closing the socket's output stream also closes the socket itself, which ends the
				// other thread's socket read too.
				try {
					socketOut.close();
					channelIn.close();
				} catch (IOException e) {
				}
			}
		}, "BridgeInput" + id).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int count;
					byte[] buff = new byte[2000];

					while ((count = socketIn.read(buff, 0, buff.length)) != -1) {
						channelOut.write(buff, 0, count);
					}

					Log.d("Bridge", "Connection " + id + " socket EOF");
				} catch (IOException e) {
					Log.d("Bridge", "Connection " + id
							+ " socket IOException " + e.getMessage());
				}

				// Once the server closes or fails, the channel output is closed to signal the end
				// to the wearable, along with the socket input.
				try {
					channelOut.close();
					socketIn.close();
				} catch (IOException e) {
				}
			}
		}, "BridgeOutput" + id).start();
	}
}
