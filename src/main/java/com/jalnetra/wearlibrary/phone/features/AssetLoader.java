/*
 * Serves asset files to a wearable node on request. A "/assets_load" message names the assets, and
 * a channel is opened back to the sender on "/assets_loaded" for each one. Once a channel opens, a
 * background thread writes the asset name, the version string, the total byte length as a long and
 * then the raw bytes, and closes the channel. All transfers started by one request share the same
 * version string and context.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The AssetLoader Connection.Protocol can be used
 * to deliver asset files over channels and load
 * them into files on the Android Wear device.
 */
public class AssetLoader implements Connection.Protocol {

	private Context context;

	@Override
	public void init(Context context, Connection conn) {
		this.context = context;
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(final String fromNode, String action,
			Connection.MessageInputStream ds) throws Exception {
		switch (action) {
		case "/assets_load":
			Log.d("AssetLoader", "Received request to send asset files");
			List<String> assets = new ArrayList<String>();
			// A count of zero or less reads nothing, so the list stays empty, the version stays ""
			// and no channels are opened.
			int i = ds.readInt();
			String assetsVersion = "";
			for (; i > 0; --i) {
				assets.add(ds.readUTF());
				// Each entry is a name followed by a version, but only the version read last is
				// kept and sent with every asset. For example, entries (a, v1) and (b, v2) send
				// both assets with v2.
				assetsVersion = ds.readUTF();
			}
			transferAssets(fromNode, assets, assetsVersion);
			break;
		}
	}

	private void transferAssets(final String toNode, List<String> assets,
			final String assetsVersion) {
		// One channel is opened per asset, so N names give N independent transfers that may finish
		// in any order.
		for (final String assetName : assets) {
			Connection.openChannelTo(context, toNode, "/assets_loaded",
					new Connection.ChannelDataProvider() {
						@Override
						public void onChannelOpened(String path,
								final Connection.ChannelInputStream in,
								final Connection.ChannelOutputStream out) throws Exception {
							// stream the asset on its own thread: name, version,
							// total length, then the bytes
							new Thread(new Runnable() {
								@Override
								public void run() {
									InputStream as = null;
									try {
										Log.d("AssetLoader",
												"Started sending asset: "
														+ assetName);
										out.writeUTF(assetName);
										out.writeUTF(assetsVersion);
										as = context.getAssets()
												.open(assetName);
										// The length has to be written before any data, so the
										// asset is read through once just to count bytes, then
										// closed and opened again for the copy below.
										byte[] buf = new byte[2000];
										int c;
										long len = 0;
										while ((c = as.read(buf)) != -1) {
											len += c;
										}
										out.writeLong(len);
										as.close();
										as = context.getAssets()
												.open(assetName);
										boolean sent = false;
										while ((c = as.read(buf)) != -1) {
											out.write(buf, 0, c);
											// Logs only the first non-empty chunk, not every
											// write.
											if (!sent && c != 0) {
												Log.d("AssetLoader",
														"Sent some asset bytes: "
																+ assetName);
												sent = true;
											}
										}
										as.close();
										out.close();
										Log.d("AssetLoader",
												"Finished sending asset: "
														+ assetName);
									} catch (IOException e) {
										e.printStackTrace();
										// the watch sees the channel end early instead of waiting
										try {
											if (as != null)
												as.close();
											out.close();
										} catch (IOException e1) {
										}
									}

								}
							}).start();
						}
					});
		}
	}

	@Override
	public void onChannelOpened(String node, String action,
			Connection.ChannelInputStream dis, Connection.ChannelOutputStream dos) throws Exception {
	}

}
