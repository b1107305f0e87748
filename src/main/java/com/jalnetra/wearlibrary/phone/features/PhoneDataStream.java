/*
 * Serves raw byte streams to a watch per selector. register maps a selector class to a provider;
 * an "/phonedatastream_open_stream" message fetches the provider's stream and length, opens a
 * channel back to the requesting node, and a new thread writes the selector followed by length
 * bytes from the stream.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PhoneDataStream implements Connection.Protocol {
    private Context context;
    /**
     * Keyed by exact selector class; registering a class again replaces its provider.
     */
    private Map<Class, PhoneDataStreamProvider> providers = new HashMap<Class, PhoneDataStreamProvider>();

    /**
     * getStream is called before getLength for the same selector, both before the channel opens.
     */
    public interface PhoneDataStreamProvider<S extends Serializable> {
        long getLength(S selector) throws IOException;
        InputStream getStream(S selector) throws IOException;
    }

    public static <S extends Serializable> void register(Context context, Class<S> selectorClass, PhoneDataStreamProvider<S> provider) {
        Connection.get(context, PhoneDataStream.class).providers.put(selectorClass, provider);
    }

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onMessageReceived(final String sourceNodeId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
            case "/phonedatastream_open_stream":
                final Serializable selector = (Serializable) ds.readObject();

                // An unregistered selector class yields a null provider, so the next line throws
                // and no channel is opened.
                final PhoneDataStreamProvider provider = providers.get(selector.getClass());
                final InputStream stream = provider.getStream(selector);
                final long length = provider.getLength(selector);
                Connection.openChannelTo(context, sourceNodeId, "/phonedatastream_stream", new Connection.ChannelDataProvider() {
                    @Override
                    public void onChannelOpened(String path, Connection.ChannelInputStream in, final Connection.ChannelOutputStream out) throws Exception {
                        // Copies on its own thread so onChannelOpened returns without waiting for
                        // the stream to be written.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    out.writeObject(selector);
                                    out.write(stream, length);
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // On a write error both streams are closed and any error from
                                    // closing is ignored.
                                    try {
                                        stream.close();
                                        out.close();
                                    } catch (IOException e1) {
                                    }
                                }
                            }
                        }).start();
                    }
                });
                break;
        }
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
