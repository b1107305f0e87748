/*
 * Carries data between the devices of a wearable pair over the Wearable message and channel APIs,
 * and hands what arrives to registered Protocol objects. Every outgoing path is prefixed with
 * PATH_PREFIX and this app's version code, and incoming paths are checked against that version
 * before any protocol sees them. Payloads under SEND_LIMIT go out as single messages; larger ones
 * are framed with a length and streamed over a channel, saved to a temp file, and then delivered
 * as if they were a message. Each open channel is tracked by a ChannelWrapper, which closes the
 * channel once both of its streams are closed. Protocol callbacks that mark connect, disconnect
 * and big-message arrival are posted to a Handler created in the constructor.
 */
package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.features.ApiFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Only one instance exists per process, created by instance() and reached through the static
 * helpers, so every protocol shares the same client, version state and channel set.
 */
public class Connection {
    /**
     * All messages will start with this prefix
     */
    private static final String PATH_PREFIX = "jalnetra";

    /**
     * The maximum size we are willing to send as a message. Larger payloads are sent over a channel.
     */
    private static final int SEND_LIMIT = 128 * 1024;

    /**
     * Protocols use this to send and receive data
     */
    public interface Protocol {
        /**
         * Called by add() before the protocol is put in the map, so during init the protocol
         * cannot yet be found through get().
         */
        void init(Context context, Connection connection);

        /**
         * data is null when a small message arrived with an empty payload; big messages always
         * come with a stream. Every registered protocol is handed the same stream in turn, so
         * whatever one protocol reads is gone for the next.
         */
        void onMessageReceived(String source, String path, MessageInputStream data) throws Exception;
        /**
         * Every protocol receives the same pair of streams, and closing both of them is what
         * closes the underlying channel.
         */
        void onChannelOpened(String source, String path, ChannelInputStream in, ChannelOutputStream out) throws Exception;

        /**
         * Runs on the handler's thread about 500 ms after a connect in which at least one
         * reachable node with the capability was found.
         */
        void onConnected();
        void onDisconnected();
    }

    /**
     * Created lazily by instance() from whichever context reaches it first; contexts passed on
     * later calls are not used to rebuild it.
     */
    private static Connection instance;

    private final Context appContext;
    private GoogleApiClient googleApiClient;
    private Handler handler;
    /**
     * Keyed by protocol class, so each class has at most one registered instance; iteration order,
     * and therefore the order in which protocols are notified, is that of a HashMap.
     */
    private Map<Class, Protocol> protocols;
    /**
     * Ids of nodes whose last path carried a different nonzero version, or which sent the mismatch
     * notice; a later matching message from the same node removes its id.
     */
    private Set<String> incompatibleVersionNodes = new HashSet<String>();
    /**
     * Written into every outgoing path by makePathWithVersion; if it is 0, no version comparison
     * is made on either side.
     */
    private int versionCode;

    /**
     * When an application context exists it is used in place of the one passed in, so the
     * long-lived singleton keeps the application context.
     */
    private Connection(Context ctx) {
        this.protocols = new HashMap<Class, Protocol>();
        if (ctx.getApplicationContext() != null) {
            ctx = ctx.getApplicationContext();
        }
        this.appContext = ctx;

        // Building the client does not connect it; connect(), checkConnection() and sendTo() start
        // the connection when needed.
        googleApiClient = new GoogleApiClient.Builder(ctx)
        .addApi(Wearable.API)
        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.e("Connection", "Failed to connect to Google Api Client");
            }
        })
        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // A successful client connection is passed on to the protocols only when the
                // capability query finds at least one reachable node.
                checkConnection(appContext, new ConnectionCallback() {
                    @Override
                    public void isConnected(boolean connectionState) {
                        if (connectionState) {
                            Connection.this.onConnected();
                        }
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        })
        .build();

        // The no-argument Handler binds to the Looper of the thread that first creates the
        // Connection, and protocol connect, disconnect and big-message callbacks run on that
        // thread.
        this.handler = new Handler();
        versionCode = ConnectionProperties.getVersionCode(ctx);
    }

    /**
     * Returns the registered instance for the class, or null if add() was never called for it or
     * failed.
     */
    public static <T extends Protocol> T get(Context context, Class<T> protocolClass) {
        return (T) Connection.instance(context).protocols.get(protocolClass);
    }

    public static void addApi(Context context) {
        ApiFactory.addApi(context);
    }

    /**
     * Add a protocol
     */
    public static <T extends Protocol> T add(Context context, Class<T> protocolClass) {
        // Creates the protocol through its public no-argument constructor and calls init before
        // registering it. Returns null, not the existing instance, when the class is already
        // registered, and also returns null when construction or init throws.
        try {
            Connection c = instance(context);
            if (!c.protocols.containsKey(protocolClass)) {
                Protocol p = protocolClass.getConstructor().newInstance();
                p.init(context, c);
                c.protocols.put(protocolClass, p);
                return (T) p;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the singleton on first use; later calls return it whatever context they pass.
     */
    protected static Connection instance(Context context) {
        if (instance == null) {
            instance = new Connection(context);
        }

        return instance;
    }

    /**
     * Connecting is asynchronous, so the client may still be connecting when this returns; a
     * client that is already connected is left alone.
     */
    public synchronized static void connect(Context context) {
        Connection conn = instance(context);
        if (!conn.googleApiClient.isConnected()) {
            conn.googleApiClient.connect();
        }
    }

    /**
     * Removing is skipped when the set is empty, and removing an id that is not present changes
     * nothing.
     */
    private void setIncompatibleVersions(String nodeId, boolean set) {
        if (set) {
            incompatibleVersionNodes.add(nodeId);
        }
        else if (incompatibleVersionNodes.size() > 0) {
            incompatibleVersionNodes.remove(nodeId);
        }
    }

    /**
     * Closes every tracked channel and then disconnects the client; the channel set is copied
     * under the lock first, because closeChannel takes the same lock and removes itself from the
     * set.
     */
    public static void shutdown(Context context) {
        Connection conn = instance;
        Set<ChannelWrapper> channels;
        if (conn != null) {
            synchronized (conn.channelLock) {
                channels = new HashSet<ChannelWrapper>(conn.channels);
            }

            for (ChannelWrapper channel : channels) {
                channel.closeChannel();
            }
        }

        disconnect(context);
    }

    public static synchronized void disconnect(Context context) {
        Connection conn = instance;
        if (conn != null && conn.googleApiClient.isConnected()) {
            conn.googleApiClient.disconnect();
        }
    }

    /**
     * True while any node is marked incompatible, not only the node most recently heard from.
     */
    public static boolean areIncompatibleVersions(Context context) {
        return instance(context).incompatibleVersionNodes.size() > 0;
    }

    /**
     * Starts a connection if needed, then asks for reachable nodes that advertise the phone
     * capability and reports the answer through the callback asynchronously.
     */
    public static void checkConnection(final Context context, final ConnectionCallback callback) {
        Connection.connect(context);
        PendingResult<CapabilityApi.GetCapabilityResult> result =  Wearable.CapabilityApi.getCapability(instance(context).googleApiClient, "jalnetra_phone", CapabilityApi.FILTER_REACHABLE);
        result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                // Connected means the capability and its node set are both non-null and the set
                // holds at least one node; a null capability counts as not connected.
                boolean connected = getCapabilityResult.getCapability() != null && getCapabilityResult.getCapability().getNodes() != null && getCapabilityResult.getCapability().getNodes().size() > 0;
                if (connected) {
                    CompanionApp.setHasEverConnected(context);
                }
                callback.isConnected(connected);
            }
        });
    }

    /**
     * Send a message with no payload. Will try to send to all nodes.
     */
    public static void send(Context context, String key) {
        sendTo(context, null, key);
    }

    /**
     * Send a message with the given payload. Will try to send to all nodes.
     */
    public static void send(Context context, String key, MessageDataProvider data) {
        sendTo(context, null, key, data);
    }

    /**
     * Send a message with the given payload. Will try to send to all nodes.
     */
    public static void send(Context context, String key, Object object) {
        sendTo(context, null, key, object);
    }

    /**
     * Send a message with the given payload. Will try to send to all nodes.
     */
    public static void send(Context context, String key, String... strings) {
        sendTo(context, null, key, strings);
    }

    /**
     * Send a message with the given payload. Will try to send to all nodes.
     */
    public static void send(Context context, String key, boolean value) {
        sendTo(context, null, key, value);
    }

    /**
     * Send a message with no payload. Will try to send to the given nodeId.
     */
    public static void sendTo(Context context, String nodeId, String key) {
        // An empty payload arrives as a message with no data, and the receiver passes null to
        // protocols rather than an empty stream.
        sendTo(context, nodeId, key, new byte[0]);
    }

    /**
     * Send a message with the given payload. Will try to send to the given nodeId.
     */
    public static void sendTo(Context context, String nodeId, String key, MessageDataProvider data) {
        // The provider writes into a MessageOutputStream whose object-stream header goes first,
        // which the receiving MessageInputStream expects; an IOException is printed and nothing is
        // sent.
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            MessageOutputStream ds = new MessageOutputStream(bs);
            data.fillData(ds);
            ds.flush();
            ds.close();
            sendTo(context, nodeId, key, bs.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a message with the given payload. Will try to send to the given nodeId.
     */
    public static void sendTo(Context context, String nodeId, String key, Object object) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ObjectOutputStream ds = new ObjectOutputStream(bs);

            // Special strings so that we don't send class descriptions along with the string
            if (object instanceof String) {
                ds.writeUTF((String)object);
            }
            else {
                // writeObject needs a Serializable object; a failure throws an IOException, which
                // is printed, and nothing is sent.
                ds.writeObject(object);
            }

            ds.flush();
            ds.close();
            sendTo(context, nodeId, key, bs.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a message with the given payload. Will try to send to the given nodeId.
     */
    public static void sendTo(Context context, String nodeId, String key, String... strings) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ObjectOutputStream ds = new ObjectOutputStream(bs);
            // Each string is written with writeUTF in order, so the receiver must call readUTF the
            // same number of times. A string whose modified UTF-8 form is longer than 65535 bytes
            // makes writeUTF throw, and this overload then sends nothing and logs nothing.
            for (int i = 0; i < strings.length; i++) {
                ds.writeUTF(strings[i]);
            }
            ds.flush();
            ds.close();
            sendTo(context, nodeId, key, bs.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Send a message with the given payload. Will try to send to the given nodeId.
     */
    public static void sendTo(Context context, String nodeId, String key, boolean value) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ObjectOutputStream ds = new ObjectOutputStream(bs);
            // The payload is the object-stream header followed by one boolean byte, read back with
            // readBoolean on a MessageInputStream.
            ds.writeBoolean(value);
            ds.flush();
            ds.close();
            sendTo(context, nodeId, key, bs.toByteArray());
        } catch (IOException e) {
        }
    }

    public static void sendTo(Context context, String nodeId, String key, byte[] data) {
        Connection.instance(context).sendTo(nodeId, key, data);
    }

    /**
     * Synchronized on the singleton, so concurrent sends run this choice one at a time. The
     * connect call does not wait for the connection to finish.
     */
    public synchronized void sendTo(final String nodeId, final String key, final byte[] data) {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        // With SEND_LIMIT at 131072, a 131071-byte payload goes as one message, while one of
        // 131072 bytes or more goes over a channel; the big path adds the version prefix itself
        // inside openChannelTo.
        if (data.length < SEND_LIMIT) {
            sendMessage(nodeId, makePathWithVersion(key), data);
        }
        else {
            sendBigMessage(nodeId, key, data);
        }
    }

    private void sendMessage(final String targetNodeId, final String key, final byte[] data) {
        // The path must already carry its prefix and version; callers pass either
        // makePathWithVersion output or the bare mismatch path.
        PendingResult<CapabilityApi.GetCapabilityResult> result =  Wearable.CapabilityApi.getCapability(googleApiClient, "jalnetra_phone", CapabilityApi.FILTER_REACHABLE);
        result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
            if (getCapabilityResult.getCapability() != null && getCapabilityResult.getCapability().getNodes() != null) {
                for (Node node : getCapabilityResult.getCapability().getNodes()) {
                    // A null target sends to every reachable node; with a given id, nothing is
                    // sent and nothing is logged if that node is not among the reachable ones.
                    if (targetNodeId == null || targetNodeId.equals(node.getId())) {
                        PendingResult<MessageApi.SendMessageResult> sendResult = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), key, data);
                        sendResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                            @Override
                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                if (!sendMessageResult.getStatus().isSuccess()) {
                                    Log.e("Connection", "Failed to connect to Google Api Client" +
                                            " with status " + sendMessageResult.getStatus());
                                }
                            }
                        });
                    }
                }
            }
            }
        });
    }

    private Random rand = new Random();
    /**
     * The random number sits between the marker and the key so that concurrent big sends with the
     * same key get distinct channel paths. For example, key "sync" becomes
     * "/BigMessage/<random>/sync", and the receiver strips everything up to the first slash after
     * the marker to get "sync" back.
     */
    private void sendBigMessage(final String targetNodeId, final String key, final byte[] data) {
        openChannelTo(targetNodeId, "/BigMessage/" + rand.nextLong() + "/" + key, new ChannelDataProvider() {
            @Override
            public void onChannelOpened(String key, ChannelInputStream in, ChannelOutputStream out) throws Exception {
                // Channel stream writes can block, so the payload is written on its own thread
                // rather than in the result callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                DataOutputStream dos = new DataOutputStream(out);
                                // Framing is a 4-byte length followed by the raw bytes, matching
                                // the readInt and bounded copy loop on the receiving side.
                                dos.writeInt(data.length);
                                dos.write(data);
                                dos.flush();
                            }
                            catch (IOException e) {
                                Log.e("Connection", "Failed to send big message", e);
                            }
                            finally {
                                // Closing the output and then the input marks both sides of the
                                // wrapper closed, which closes the channel even when the write
                                // failed.
                                try {
                                    out.close();
                                }
                                catch (IOException e) {
                                    Log.e("Connection", "Failed to send big message (out.close())", e);
                                }
                            }
                        }
                        finally {
                            try {
                                in.close();
                            }
                            catch (IOException e) {
                                Log.e("Connection", "Failed to send big message (in.close())", e);
                            }
                        }
                    }
                }).start();
            }
        });
    }

    public static void openChannel(Context context, String key, ChannelDataProvider channelHandler) {
        openChannelTo(context, null, key, channelHandler);
    }

    public static void openChannelTo(Context context, String nodeId, String key, ChannelDataProvider channelHandler) {
        Connection.instance(context).openChannelTo(nodeId, key, channelHandler);
    }

    public void openChannel(final String key, final ChannelDataProvider channelHandler) {
        openChannelTo(null, key, channelHandler);
    }

    /**
     * Opens one channel per matching reachable node, so with a null target and several nodes the
     * callback runs once for each node, each time with its own streams. If no node matches, the
     * callback is never called.
     */
    public void openChannelTo(final String targetNodeId, final String key, final ChannelDataProvider callback) {
        PendingResult<CapabilityApi.GetCapabilityResult> result =  Wearable.CapabilityApi.getCapability(googleApiClient, "jalnetra_phone", CapabilityApi.FILTER_REACHABLE);
        result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (getCapabilityResult.getCapability() != null && getCapabilityResult.getCapability().getNodes() != null) {
                    for (Node node : getCapabilityResult.getCapability().getNodes()) {
                        if (targetNodeId == null || targetNodeId.equals(node.getId())) {
                            // The channel path is versioned like a message path, while the wrapper
                            // and the callback get the unversioned key.
                            Wearable.ChannelApi.openChannel(googleApiClient, node.getId(), makePathWithVersion(key)).setResultCallback(new ResultCallback<ChannelApi.OpenChannelResult>() {
                                @Override
                                public void onResult(ChannelApi.OpenChannelResult openChannelResult) {
                                    Channel channel = openChannelResult.getChannel();
                                    if (channel != null) {
                                        new ChannelWrapper(key, channel, callback);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Tracks one open channel in the outer channels set and closes it once both stream wrappers
     * report closed, or as soon as a stream cannot be obtained.
     */
    private class ChannelWrapper {
        private Channel channel;
        private boolean inClosed;
        private boolean outClosed;

        /**
         * Removal from the set happens under channelLock, but the channel close itself runs
         * outside the lock.
         */
        public void closeChannel() {
            synchronized (channelLock) {
                if (Connection.this.channels.contains(this)) {
                    Connection.this.channels.remove(this);
                }
            }
            channel.close(googleApiClient);
        }

        /**
         * Registers itself before the asynchronous stream requests, so shutdown can close a
         * channel whose streams are not ready yet. The input stream is requested first and the
         * output only after it succeeds.
         */
        public ChannelWrapper(final String key, final Channel channel, final ChannelDataProvider callback) {
            this.channel = channel;
            synchronized (channelLock) {
                Connection.this.channels.add(this);
            }

            channel.getInputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {
                @Override
                public void onResult(Channel.GetInputStreamResult getInputStreamResult) {
                    if (!getInputStreamResult.getStatus().isSuccess()) {
                        closeChannel();
                        return;
                    }

                    channel.getOutputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetOutputStreamResult>() {
                        @Override
                        public void onResult(Channel.GetOutputStreamResult getOutputStreamResult) {
                            if (!getOutputStreamResult.getStatus().isSuccess()) {
                                closeChannel();
                                return;
                            }

                            try {
                                // Compression is chosen from the key suffix, and both ends see the
                                // same suffix, so a key ending in "_uncompressed" is sent raw and
                                // any other key is deflated on send and inflated on receipt.
                                boolean zipIt = !key.endsWith("_uncompressed");
                                InputStream rawIs = zipIt ? new InflaterInputStream(getInputStreamResult.getInputStream()) : getInputStreamResult.getInputStream();
                                OutputStream rawOs = zipIt ? new DeflaterOutputStream(getOutputStreamResult.getOutputStream()) : getOutputStreamResult.getOutputStream();
                                ChannelInputStream is = new ChannelInputStream(ChannelWrapper.this, rawIs);
                                ChannelOutputStream os = new ChannelOutputStream(ChannelWrapper.this, rawOs);
                                callback.onChannelOpened(key, is, os);
                            } catch (IOException e) {
                                // An IOException while wrapping the streams is rethrown unchecked,
                                // whereas any other exception from the callback is printed and the
                                // channel is closed.
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                e.printStackTrace();
                                closeChannel();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Either stream may close first; whichever close comes second triggers closeChannel.
         */
        public void inClosed() {
            inClosed = true;
            if (inClosed && outClosed) {
                closeChannel();
            }
        }
        public void outClosed() {
            outClosed = true;
            if (inClosed && outClosed) {
                closeChannel();
            }
        }
    };
    /**
     * Guards the channels set, which is changed from result callbacks, from the big-message
     * threads through stream close, and from shutdown.
     */
    private Object channelLock = new Object();
    /**
     * Holds every wrapper from construction until closeChannel, and shutdown closes whatever is
     * still here.
     */
    private Set<ChannelWrapper> channels = new HashSet<ChannelWrapper>();
    /**
     * Notifies all protocols of a disconnect after a short delay.
     */
    public void onDisconnected() {
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                for (Protocol p : protocols.values()) {
                    try {
                        p.onDisconnected();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    /**
     * Called when the Google API has been connected to the companion phone.
     */
    protected void onConnected() {
        // Uses the same 500 ms delay and per-protocol exception handling as onDisconnected.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                for (Protocol p : protocols.values()) {
                    try {
                        p.onConnected();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    /**
     * Called when a channel is opened.
     */
    protected void onChannelOpened(final Channel channel) {
        // Handles a channel opened by the other side: foreign paths are ignored, version
        // mismatches are reported, big messages are saved and then delivered as messages, and any
        // other channel is handed to protocols as a pair of streams.
        final String path = channel.getPath();
        final String sourceNodeId = channel.getNodeId();

        if (!isOurPath(path)) {
            return;
        }

        // The mismatch path carries no version and is compared whole, before any version parsing
        // is tried.
        if ("jalnetraVersionMismatch".equals(path)) {
            setIncompatibleVersions(sourceNodeId, true);
        }
        else {
            int msgVersion = getMessageVersionCode(path);
            // Only two different nonzero versions count as a mismatch. For example, local 12 and
            // incoming 13 mark the node and reply, while 12 against 0 passes as compatible.
            if (versionCode != msgVersion && versionCode != 0 && msgVersion != 0) {
                setIncompatibleVersions(sourceNodeId, true);
                // The reply uses the bare mismatch path so the peer matches it before any version
                // parsing, and the channel is closed without reading it.
                sendMessage(sourceNodeId, "jalnetraVersionMismatch", new byte[0]);
                channel.close(googleApiClient);
            }
            else {
                setIncompatibleVersions(sourceNodeId, false);

                // For "jalnetra12//BigMessage/77/sync", getMessagePath gives
                // "/BigMessage/77/sync", rawPath is "77/sync", and finalPath is "sync", the key
                // the sender started with.
                String payloadPath = getMessagePath(path);
                if (payloadPath.startsWith("/BigMessage/")) {
                    String rawPath = payloadPath.substring("/BigMessage/".length());
                    final String finalPath = rawPath.substring(rawPath.indexOf('/') + 1);
                    new ChannelWrapper(finalPath, channel, new ChannelDataProvider() {
                            @Override
                            public void onChannelOpened(String key, ChannelInputStream in, ChannelOutputStream out) throws Exception {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        File tempFile = null;
                                        try {
                                            // Data is written to a file in the cache directory so
                                            // the full payload never has to sit in memory; if the
                                            // file cannot be created, the streams are left open.
                                            tempFile = File.createTempFile("prefix", "extension", appContext.getCacheDir());
                                        }
                                        catch (IOException e) {
                                            Log.e("Connection", "Failed to receive big message (temp file creation)", e);
                                            return;
                                        }

                                        DataInputStream dis = new DataInputStream(in);
                                        try {
                                            try {
                                                // Reads the 4-byte length written by sendBigMessage,
                                                // then copies exactly that many bytes in chunks of
                                                // up to 16 KiB.
                                                int len = dis.readInt();
                                                byte buffer[] = new byte[16*1024];
                                                int offset = 0;

                                                FileOutputStream tempOut = new FileOutputStream(tempFile);
                                                try {
                                                    // Each read asks for at most what is still missing,
                                                    // so bytes after the declared length are never
                                                    // consumed, and an early end of stream raises an
                                                    // IOException.
                                                    while (offset < len) {
                                                        int read = dis.read(buffer, 0, Math.min(buffer.length, len - offset));
                                                        if (read == -1) {
                                                            throw new IOException("Premature EOF encountered");
                                                        }
                                                        tempOut.write(buffer, 0, read);
                                                        offset += read;
                                                    }
                                                } finally {
                                                    try {
                                                        tempOut.close();
                                                    }
                                                    catch (IOException e) {
                                                        Log.e("Connection", "Failed to receive big message (fos.close())", e);
                                                    }
                                                }
                                            }
                                            catch (IOException e) {
                                                Log.e("Connection", "Failed to receive big message", e);
                                                // A partly written file is deleted and nothing is
                                                // delivered, while the finally blocks still close
                                                // both streams so the channel is closed.
                                                tempFile.delete();
                                                return;
                                            } finally {
                                                try {
                                                    in.close();
                                                }
                                                catch (IOException e) {
                                                    Log.e("Connection", "Failed to receive big message (in.close())", e);
                                                }
                                            }
                                        } finally {
                                            try {
                                                out.close();
                                            }
                                            catch (IOException e) {
                                                Log.e("Connection", "Failed to receive big message (out.close())", e);
                                            }
                                        }

                                        final File finalTempFile = tempFile;
                                        // Delivery is posted to the handler's thread, so protocols
                                        // see big messages on the same thread as connect and
                                        // disconnect callbacks; the file is deleted after every
                                        // protocol has been called, even if one throws.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try (MessageInputStream stream = new MessageInputStream(new BufferedInputStream(new FileInputStream(finalTempFile)))) {
                                                    notifyProtocols(sourceNodeId, finalPath, stream);
                                                }
                                                catch (Exception e) {
                                                    throw new RuntimeException(e);
                                                }
                                                finally {
                                                    try {
                                                        finalTempFile.delete();
                                                    } catch (Exception e) {
                                                        throw new RuntimeException(e);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }, "Big message receiver (" + finalPath + ")").start();
                            }
                        });
                }

                else {
                    // The key passed to the wrapper is the unversioned path, and it also decides
                    // compression, so it must end the same way as the key the opener used.
                    new ChannelWrapper(payloadPath, channel, new ChannelDataProvider() {
                        @Override
                        public void onChannelOpened(String key, ChannelInputStream in, ChannelOutputStream out) throws Exception {
                            notifyProtocols(channel.getNodeId(), key, in, out);
                        }
                    });
                }
            }
        }
    }

    /**
     *  Called when a message is received.
     */
    protected void onMessageReceived(MessageEvent messageEvent) {
        // Same path and version rules as onChannelOpened, except that a mismatching message has
        // nothing to close.
        String path = messageEvent.getPath();
        String sourceNodeId = messageEvent.getSourceNodeId();

        if (!isOurPath(path)) {
            return;
        }

        if ("jalnetraVersionMismatch".equals(path)) {
            setIncompatibleVersions(sourceNodeId, true);
        }
        else {
            int msgVersion = getMessageVersionCode(path);
            if (versionCode != msgVersion  && versionCode != 0 && msgVersion != 0) {
                setIncompatibleVersions(sourceNodeId, true);
                sendMessage(messageEvent.getSourceNodeId(), "jalnetraVersionMismatch", new byte[0]);
            }
            else {
                setIncompatibleVersions(sourceNodeId, false);
                String payloadPath = getMessagePath(path);
                byte[] data = messageEvent.getData();
                // An empty payload gives a null stream, which try-with-resources accepts and does
                // not close. A non-empty payload must start with an object-stream header, or the
                // MessageInputStream constructor throws and this is rethrown unchecked.
                try (MessageInputStream stream = data.length == 0 ? null : new MessageInputStream(new ByteArrayInputStream(data))) {
                    notifyProtocols(sourceNodeId, payloadPath, stream);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    
    private String makePathWithVersion(String payloadPath) {
        // For example, version 12 and key "sync" give "jalnetra12/sync", and version 0 gives
        // "jalnetra0/sync".
        return PATH_PREFIX + versionCode + "/" + payloadPath;
    }

    private String getMessagePath(String path) {
        // Returns everything after the first slash. For a path with no slash, indexOf gives -1, so
        // the whole path comes back unchanged.
        return path.substring(path.indexOf("/") + 1);
    }

    private boolean isOurPath(String path) {
        // A plain prefix test, so any path that starts with the prefix passes here, including the
        // bare mismatch path.
        return path.startsWith(PATH_PREFIX);
    }

    /**
     * Parses the digits between the prefix and the first slash. A path with no slash, like the
     * mismatch path, or a part that is not a number, yields 0, which the callers treat as
     * compatible.
     */
    private int getMessageVersionCode(String path) {
        if (path.startsWith(PATH_PREFIX) && path.indexOf("/") != -1) {
            try {
                return Integer.parseInt(path.substring(PATH_PREFIX.length(), path.indexOf("/")));
            }
            catch (NumberFormatException e) {

            }
        }
        return 0;
    }

    private void notifyProtocols(String sourceNodeId, String path, MessageInputStream data) {
        // An exception from any protocol is rethrown unchecked and stops the loop, so protocols
        // later in the map's order are not notified.
        for (Protocol p : protocols.values()) {
            try {
                p.onMessageReceived(sourceNodeId, path, data);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void notifyProtocols(String sourceNodeId, String path, ChannelInputStream in, ChannelOutputStream out) {
        // Every protocol receives the same stream pair, and an exception from one is rethrown
        // unchecked and skips the rest.
        for (Protocol p : protocols.values()) {
            try {
                p.onChannelOpened(sourceNodeId, path, in, out);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Receives the result of checkConnection once the asynchronous capability query answers.
     */
    public static interface ConnectionCallback {
        void isConnected(boolean isConnected);
    }

    /**
     * path is the unversioned key. In and out share one wrapper, and closing both closes the
     * channel.
     */
    public static interface ChannelDataProvider {
        void onChannelOpened(String path, ChannelInputStream in, ChannelOutputStream out) throws Exception;
    }

    /**
     * fillData writes the payload before the stream is flushed and closed by sendTo.
     */
    public static interface MessageDataProvider {
        public void fillData(MessageOutputStream dos) throws IOException;
    }

    /**
     * Closing this stream reports the output side closed to its wrapper, and a null wrapper skips
     * that step.
     */
    public static class ChannelOutputStream extends DataOutputStream {
        private final ChannelWrapper wrapper;

        public ChannelOutputStream(ChannelWrapper wrapper, OutputStream rawOs) throws IOException {
            super(rawOs);
            this.wrapper = wrapper;
        }

        /**
         * The stream is closed first; the wrapper is told afterwards and may then close the whole
         * channel.
         */
        public void close() throws IOException {
            super.close();
            if (wrapper != null) {
                wrapper.outClosed();
            }
        }

        /**
         * Each call writes its own object-stream header before the object, so it pairs with
         * exactly one readObject call on the receiving ChannelInputStream.
         */
        public final void writeObject (Object o) throws IOException {
            ObjectOutputStream os = new ObjectOutputStream(this);
            os.writeObject(o);
            os.flush();
        }

        public void write(File file) throws IOException {
            write(new FileInputStream(file), file.length());
        }

        /**
         * Writes the given length as an 8-byte long, then copies the stream to its end in
         * 2000-byte chunks and closes it. The bytes copied are what the stream yields, not the
         * length passed in, and read(File) on the other side stops after length bytes.
         */
        public void write(InputStream in, long length) throws IOException {
            writeLong(length);
            byte[] buf = new byte[2000];
            int c;
            while ((c = in.read(buf)) != -1) {
                write(buf, 0, c);
            }
            in.close();
        }
    }

    /**
     * Closing this stream reports the input side closed to its wrapper, so in and out must both be
     * closed to release the channel.
     */
    public static class ChannelInputStream extends DataInputStream {
        private final ChannelWrapper wrapper;

        public ChannelInputStream(ChannelWrapper wrapper, InputStream rawIs) throws IOException {
            super(rawIs);
            this.wrapper = wrapper;
        }

        public void close() throws IOException {
            super.close();
            if (wrapper != null) {
                wrapper.inClosed();
            }
        }

        /**
         * Creates a fresh object input stream each call to read the header written by the matching
         * writeObject.
         */
        public final Object readObject () throws IOException, ClassNotFoundException {
            ObjectInputStream os = new ObjectInputStream(this);
            return os.readObject();
        }

        /**
         * Reads a length-prefixed file written by write(File) or write(InputStream, long) into a
         * temp file next to the target, then renames it over the target.
         */
        public void read(File file) throws IOException {
            file.getParentFile().mkdirs();
            // The temp name gets a random suffix from 0 to 99999, so two reads into the same
            // target are unlikely to share a temp file.
            File tmpFile = new File(file.getPath() + ".tmp" + (new Random().nextInt(100000)));
            try {
                FileOutputStream out = new FileOutputStream(tmpFile);
                long length = readLong();
                byte[] buf = new byte[2000];
                int c;
                long written = 0;
                // Stops at the declared length, leaving any later bytes on the channel for the
                // next read, or stops early at end of stream.
                while (written < length && (c = read(buf, 0, (int) Math.min(buf.length, length - written))) != -1) {
                    out.write(buf, 0, c);
                    written += c;
                }
                out.close();
                if (written < length) {
                    throw new IOException("Premature EOF encountered");
                }
                tmpFile.renameTo(file);
            }
            finally {
                // After a successful rename the temp file no longer exists, so this only removes
                // it when copying failed or the rename did not happen.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * Reading starts with the object-stream header, so the bytes must come from an
     * ObjectOutputStream such as MessageOutputStream.
     */
    public static class MessageInputStream extends ObjectInputStream {
        public MessageInputStream(InputStream rawIs) throws IOException {
            super(rawIs);
        }

        /**
         * An empty string reads back as null, matching writeUri, which writes an empty string for
         * null.
         */
        public Uri readUri() throws IOException {
            String str = readUTF();
            return str.length() == 0 ? null : Uri.parse(str);
        }
    }

    public static class MessageOutputStream extends ObjectOutputStream {
        public MessageOutputStream(OutputStream rawOs) throws IOException {
            super(rawOs);
        }

        /**
         * Null is written as an empty UTF string, and readUri turns that back into null.
         */
        public void writeUri(Uri value) throws IOException {
            writeUTF(value == null ? "" : value.toString());
        }
    }

}
