/*
 * Keeps one process-wide link from the phone to reachable wearable nodes over the Wearable Data
 * Layer. Small payloads travel as messages and large payloads or streams travel over channels.
 * Every outgoing path gets a fixed prefix plus the local version code. Incoming messages and
 * channels are checked against that version, stripped of the prefix and passed to every registered
 * Protocol. Payloads of 128 KiB or more go over a channel under a "/BigMessage/<random>/" path;
 * the receiver writes them to a temporary file and then hands them to protocols like ordinary
 * messages. Callers register protocols with add and then call connect.
 */
package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.features.ApiFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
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

public class Connection {

    /**
     * Lazily created singleton used by every static entry point; it is built from whichever
     * context first reaches instance.
     */
    private static Connection instance;

    private GoogleApiClient googleApiClient;

    /**
     * Bound to the looper of the thread that builds the singleton; used to delay protocol
     * onConnected calls and to deliver big messages off their receiver thread.
     */
    private Handler handler;

    private final Context appContext;

    /**
     * Node ids whose latest message or channel carried a different version code;
     * areIncompatibleVersions reports true while this set is non-empty.
     */
    private Set<String> incompatibleVersionNodes = new HashSet<>();

    /**
     * Local version code, embedded in every outgoing path; a zero on either side turns off the
     * mismatch check.
     */
    private int versionCode;
    /**
     * One protocol instance per class, filled by add; HashMap iteration order is unspecified, so
     * protocols are notified in no fixed order.
     */
    private Map<Class, Protocol> protocols = new HashMap<>();
    private Object channelLock = new Object();
    /**
     * Every ChannelWrapper is added here on construction and removed by closeChannel; channelLock
     * guards all access.
     */
    private Set<ChannelWrapper> channels = new HashSet<>();
    /**
     * Supplies the random segment of big-message paths, so two big sends on the same path open
     * channels with distinct paths.
     */
    private Random random = new Random();


    private Connection(Context ctx) {
        // Prefers the application context so the long-lived singleton does not hold the caller's
        // context; it falls back to ctx when getApplicationContext returns null.
        this.appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        googleApiClient = new GoogleApiClient.Builder(appContext)
                .addApi(Wearable.API)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.e("Connection", "Failed to connect to Google Api Client");
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                        // After the API client connects, protocols are told only if at least one
                        // reachable node advertises the capability.
                        checkConnection(appContext, new ConnectionCallback() {
                            @Override
                            public void isConnected(boolean connected) {
                                if (connected) {
                                    Connection.this.onConnected();
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                }).build();
        handler = new Handler();
        // Read once; later outgoing paths and incompatibility checks all use this value.
        this.versionCode = ConnectionProperties.getVersionCode(appContext);


    }

    /**
     * Returns the instance registered by add, or null if none was; the unchecked cast holds
     * because add stores each instance under its own class.
     */
    public static <T extends Protocol> T get(Context ctx, Class<T> clazz) {
        return (T) instance(ctx).protocols.get(clazz);
    }

    public static void addApi(Context ctx) {
        ApiFactory.addApi(ctx);
    }

    /**
     * Builds the protocol through its public no-argument constructor and calls init before storing
     * it, so a protocol whose init throws is never registered. Returns null both when the class is
     * already registered and when construction or init throws; the exception is only printed.
     */
    public static <T extends Protocol> T add(Context ctx, Class<T> clazz) {
        try {
            Connection conn = instance(ctx);
            if (!conn.protocols.containsKey(clazz)) {
                T proto = clazz.getConstructor().newInstance();
                proto.init(ctx, conn);
                conn.protocols.put(clazz, proto);
                return proto;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Later calls ignore ctx once the singleton exists.
     */
    protected static Connection instance(Context ctx) {
        if (instance == null) {
            instance = new Connection(ctx);
        }
        return instance;


    }

    /**
     * Requests a connection only when the client is not already connected; the request completes
     * asynchronously.
     */
    public static synchronized void connect(Context ctx) {
        Connection conn = instance(ctx);
        if (!conn.googleApiClient.isConnected())
            conn.googleApiClient.connect();
    }

    /**
     * A node is removed only when it has since exchanged traffic with a matching or zero version.
     */
    private void setIncompatibleVersions(String node, boolean incompatibleVersions) {
        if (incompatibleVersions) {
            incompatibleVersionNodes.add(node);
        } else if (incompatibleVersionNodes.size() > 0) {
            incompatibleVersionNodes.remove(node);
        }
    }

    public static boolean areIncompatibleVersions(Context ctx) {
        return instance(ctx).incompatibleVersionNodes.size() > 0;
    }

    /**
     * Requests a connection, then asks for reachable nodes that advertise the capability and
     * reports true when there is at least one. A null capability, a null node set or an empty node
     * set all report false.
     */
    public static void checkConnection(Context ctx, final ConnectionCallback callback) {

        connect(ctx);
        Wearable.CapabilityApi.getCapability(
                instance(ctx).googleApiClient, "jalnetra_wear",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                        boolean isConnected = getCapabilityResult.getCapability() != null && getCapabilityResult.getCapability().getNodes() != null && getCapabilityResult.getCapability().getNodes().size() > 0;
                        callback.isConnected(isConnected);
                    }
                }
        );
    }

    /**
     * A null node sends to every reachable node with the capability.
     */
    public static void send(Context ctx, String path) {
        sendTo(ctx, null, path);
    }

    public static void send(Context ctx, String path, MessageDataProvider provider) {
        sendTo(ctx, null, path, provider);
    }

    public static void send(Context ctx, String path, Object value) {
        sendTo(ctx, null, path, value);
    }

    public static void send(Context ctx, String path, boolean value) {
        sendTo(ctx, null, path, value);
    }


    /**
     * Sends an empty payload; on receipt, onMessageReceived passes a null stream to protocols for
     * it.
     */
    public static void sendTo(Context ctx, String node, String path) {
        sendTo(ctx, node, path, new byte[0]);
    }

    /**
     * The provider writes into an ObjectOutputStream subclass, so the bytes begin with a
     * serialization header that MessageInputStream reads on the receiving side. On IOException the
     * trace is printed and nothing is sent.
     */
    public static void sendTo(Context ctx, String node, String path, MessageDataProvider provider) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            MessageOutputStream ds = new MessageOutputStream(bs);
            provider.fillData(ds);
            ds.flush();
            ds.close();
            sendTo(ctx, node, path, bs.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Strings are written with writeUTF, so receivers read them with readUTF or readUri. Other
     * values go through Java serialization and must be Serializable, or writeObject throws and
     * nothing is sent.
     */
    public static void sendTo(Context ctx, String node, String path, Object serializable) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ObjectOutputStream ds = new ObjectOutputStream(bs);
            if (serializable instanceof String) {
                ds.writeUTF((String) serializable);
            } else {
                ds.writeObject(serializable);
            }
            ds.flush();
            ds.close();
            sendTo(ctx, node, path, bs.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An IOException here is swallowed silently and nothing is sent.
     */
    public static void sendTo(Context ctx, String node, String path, boolean bool) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ObjectOutputStream ds = new ObjectOutputStream(bs);
            ds.writeBoolean(bool);
            ds.flush();
            ds.close();
            sendTo(ctx, node, path, bs.toByteArray());
        } catch (IOException e) {
        }
    }

    public static void sendTo(Context ctx, String node, String path, byte[] data) {
        instance(ctx).sendTo(node, path, data);
    }


    /**
     * Payloads under 131072 bytes go as one message with the versioned path; 131072 bytes or more
     * go through sendBigMessage, where openChannelTo adds the version. For example, 131071 bytes
     * is sent as a message and 131072 over a channel. If the client was disconnected, the connect
     * call only starts connecting.
     */
    public synchronized void sendTo(String node, String path, byte[] data) {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        if (data.length < 128 * 1024) {
            sendMessage(node, makePathWithVersion(path), data);
        } else {
            sendBigMessage(node, path, data);
        }

    }

    /**
     * Takes the path exactly as given, which lets the version-mismatch notice go out without a
     * version segment. It sends to each reachable capable node whose id equals node, or to all of
     * them when node is null. Send failures are only logged.
     */
    private void sendMessage(final String node, final String path, final byte[] data) {
        Wearable.CapabilityApi.getCapability(
                googleApiClient, "jalnetra_wear",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                        if (getCapabilityResult.getCapability() != null) {
                            if (getCapabilityResult.getCapability().getNodes() != null) {
                                for (final Node reachableNode : getCapabilityResult.getCapability().getNodes()) {
                                    if (node == null || node.equals(reachableNode.getId())) {
                                        Wearable.MessageApi.sendMessage(googleApiClient, reachableNode.getId(), path, data).setResultCallback(
                                                new ResultCallback<MessageApi.SendMessageResult>() {
                                                    @Override
                                                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                                        if (!sendMessageResult.getStatus().isSuccess()) {
                                                            Log.e("Connection", "Failed to connect to Google Api Client with status " + sendMessageResult.getStatus());
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
        );

    }

    /**
     * Builds a path like "/BigMessage/123/foo", which openChannelTo versions into prefix +
     * "7//BigMessage/123/foo" for version 7. The receiver strips back to "/BigMessage/123/foo" and
     * recovers "foo".
     */
    private void sendBigMessage(String node, String path, final byte[] data) {
        openChannelTo(node, "/BigMessage/" + random.nextLong() + "/" + path, new ChannelDataProvider() {
            @Override
            public void onChannelOpened(String path, final ChannelInputStream in, final ChannelOutputStream out) throws Exception {
                // Writing runs on its own thread because channel stream writes block. The wire
                // format is an int length followed by the raw bytes, which the receiver reads back
                // with readInt.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                DataOutputStream dataOut = new DataOutputStream(out);
                                dataOut.writeInt(data.length);
                                dataOut.write(data);
                                dataOut.flush();
                            } catch (IOException e) {
                                Log.e("Connection", "Failed to send big message", e);
                            } finally {
                                try {
                                    // Closing both streams, even after a failure, marks both sides
                                    // closed so the wrapper closes the channel.
                                    out.close();
                                } catch (IOException e) {
                                    Log.e("Connection", "Failed to send big message (out.close())", e);
                                }
                            }
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Log.e("Connection", "Failed to send big message (in.close())", e);
                            }
                        }

                    }
                }).start();

            }
        });

    }

    public static void openChannelTo(Context ctx, String nodeId, String path, ChannelDataProvider provider) {
        instance(ctx).openChannelTo(nodeId, path, provider);

    }

    /**
     * Opens one channel per matching reachable node, so a null node runs the callback once for
     * each node. The remote end sees the versioned path, but the wrapper gets the unversioned
     * path, which decides compression. The receiver decides compression from its own unversioned
     * path, so both ends agree.
     */
    public void openChannelTo(final String node, final String path, final ChannelDataProvider callback) {
        Wearable.CapabilityApi.getCapability(
                googleApiClient, "jalnetra_wear",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                        if (getCapabilityResult.getCapability() != null) {
                            if (getCapabilityResult.getCapability().getNodes() != null) {
                                for (final Node reachableNode : getCapabilityResult.getCapability().getNodes()) {
                                    if ((node == null) || node.equals(reachableNode.getId())) {

                                        Wearable.ChannelApi.openChannel(googleApiClient, reachableNode.getId(), makePathWithVersion(path)).setResultCallback(
                                                new ResultCallback<ChannelApi.OpenChannelResult>() {
                                                    @Override
                                                    public void onResult(ChannelApi.OpenChannelResult openChannelResult) {
                                                        Channel channel = openChannelResult.getChannel();
                                                        // A failed open gives a null channel and is dropped
                                                        // without a log.
                                                        if (channel != null) {
                                                            new ChannelWrapper(path, channel, callback);
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Protocols are called 500 ms later on the handler thread. An exception from one protocol is
     * printed and does not stop the rest.
     */
    protected void onConnected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Protocol proto : protocols.values()) {
                    try {
                        proto.onConnected();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    /**
     * Handles channels opened by a remote node. Paths without the prefix are ignored. For example,
     * with local version 12, a path of prefix + "11/foo" marks the node incompatible, sends the
     * mismatch notice as a message and closes the channel. When either code is 0, including an
     * unparseable one, the channel is accepted.
     */
    protected void onChannelOpened(final Channel channel) {
        String path = channel.getPath();
        final String node = channel.getNodeId();
        if (isOurPath(path)) {
            // The notice path has no version segment, so it is matched by equality before any
            // version parsing.
            if ("jalnetraVersionMismatch".equals(path)) {
                setIncompatibleVersions(node, true);
            } else {
                int msgVersionCode = getMessageVersionCode(path);
                if (versionCode != msgVersionCode && versionCode != 0 && msgVersionCode != 0) {
                    setIncompatibleVersions(node, true);
                    sendMessage(node, "jalnetraVersionMismatch", new byte[0]);
                    channel.close(googleApiClient);
                    return;
                }
                setIncompatibleVersions(node, false);
                path = getMessagePath(path);
                if (path.startsWith("/BigMessage/")) {
                    String rawPath = path.substring("/BigMessage/".length());
                    // For rawPath "-42/foo/bar", everything after the first slash gives realPath
                    // "foo/bar"; a negative random value still parses correctly because only the
                    // slash is searched.
                    final String realPath = rawPath.substring(rawPath.indexOf('/') + 1);
                    new ChannelWrapper(realPath, channel, new ChannelDataProvider() {
                        @Override
                        public void onChannelOpened(final String path, final ChannelInputStream in, final ChannelOutputStream out) throws Exception {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    File tempFile;
                                    try {
                                        // The payload is written to a file in the cache directory
                                        // rather than kept in memory while it arrives.
                                        tempFile = File.createTempFile("prefix", "extension", appContext.getCacheDir());
                                    } catch (IOException e) {
                                        Log.e("Connection", "Failed to receive big message (temp file creation)", e);
                                        return;
                                    }
                                    DataInputStream dataIn = new DataInputStream(in);
                                    try {
                                        // Reads exactly the announced length in chunks of at most
                                        // 16 KiB. If the stream ends early, an IOException is
                                        // raised, the temp file is deleted and no protocol is
                                        // notified.
                                        int length = dataIn.readInt();
                                        byte[] bytes = new byte[16 * 1024];
                                        int totalCount = 0;
                                        FileOutputStream fos = new FileOutputStream(tempFile);
                                        try {
                                            while (totalCount < length) {
                                                int count = dataIn.read(bytes, 0, Math.min(bytes.length, length - totalCount));
                                                if (count == -1) {
                                                    throw new IOException("Premature EOF encountered");
                                                }
                                                fos.write(bytes, 0, count);
                                                totalCount += count;
                                            }
                                        } finally {
                                            try {
                                                fos.close();
                                            } catch (IOException e) {
                                                Log.e("Connection", "Failed to receive big message (fos.close())", e);
                                            }
                                        }
                                    } catch (IOException e) {
                                        Log.e("Connection", "Failed to receive big message", e);
                                        tempFile.delete();
                                        return;
                                    } finally {
                                        // Both streams are closed on success and failure alike, so
                                        // the wrapper always gets both close signals and closes
                                        // the channel.
                                        try {
                                            in.close();
                                        } catch (IOException e){
                                            Log.e("Connection", "Failed to receive big message (in.close())", e);
                                        }
                                        try {
                                            out.close();
                                        } catch (IOException e){
                                            Log.e("Connection", "Failed to receive big message (out.close())", e);
                                        }
                                    }
                                    // Delivery happens on the handler's looper thread. The file is
                                    // read as a MessageInputStream, which requires the sender's
                                    // serialization header. The temp file is deleted whether or
                                    // not a protocol throws, and any exception is rethrown as a
                                    // RuntimeException.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try (MessageInputStream ds = new MessageInputStream(new BufferedInputStream(new FileInputStream(tempFile)))) {
                                                notifyProtocols(node, realPath, ds);
                                            } catch (Exception e) {
                                                throw new RuntimeException(e);
                                            } finally {
                                                try {
                                                    tempFile.delete();
                                                } catch (Exception e) {
                                                    throw new RuntimeException(e);
                                                }
                                            }
                                        }
                                    });
                                }
                            }, "Big message receiver (" + realPath + ")").start();
                        }
                    });
                } else {
                    // Every protocol receives the same stream pair in turn, on whatever thread
                    // delivered the output-stream result.
                    new ChannelWrapper(path, channel, new ChannelDataProvider() {
                        @Override
                        public void onChannelOpened(final String path, final ChannelInputStream in, final ChannelOutputStream out) throws Exception {
                            notifyProtocols(channel.getNodeId(), path, in, out);
                        }
                    });
                }
            }
        }

    }

    /**
     * Applies the same prefix filter and version rules as onChannelOpened. An empty payload yields
     * a null resource, which try-with-resources accepts and does not close, so protocols receive a
     * null stream.
     */
    protected void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        String node = messageEvent.getSourceNodeId();
        if (isOurPath(path)) {
            if ("jalnetraVersionMismatch".equals(path)) {
                setIncompatibleVersions(node, true);
            } else {
                int msgVersionCode = getMessageVersionCode(path);
                if (versionCode != msgVersionCode && versionCode != 0 && msgVersionCode != 0) {
                    setIncompatibleVersions(node, true);
                    sendMessage(messageEvent.getSourceNodeId(), "jalnetraVersionMismatch", new byte[0]);
                    return;
                }
                setIncompatibleVersions(node, false);
                path = getMessagePath(path);
                byte[] data = messageEvent.getData();
                try (MessageInputStream ds = data.length == 0 ? null : new MessageInputStream(new ByteArrayInputStream(data))) {
                    notifyProtocols(node, path, ds);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * With versionCode 7 and path "foo", the result is the prefix followed by "7/foo".
     */
    private String makePathWithVersion(String path) {
        return "jalnetra" + versionCode + "/" + path;
    }

    /**
     * Returns everything after the first slash, so prefix + "7/a/b" gives "a/b". A path without a
     * slash comes back whole because indexOf returns -1.
     */
    private String getMessagePath(String path) {
        return path.substring(path.indexOf("/") + 1);
    }

    private boolean isOurPath(String path) {
        return path.startsWith("jalnetra");
    }

    /**
     * Prefix + "7/foo" gives 7. A non-numeric segment or a missing slash gives 0, which the
     * callers treat as "do not compare".
     */
    private int getMessageVersionCode(String path) {
        if (path.startsWith("jalnetra") && path.indexOf("/") != -1) {
            try {
                return Integer.parseInt(path.substring("jalnetra".length(), path.indexOf("/")));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * All protocols read from the same stream in turn, so bytes one consumes are gone for the
     * next. The first exception stops the loop and propagates as a RuntimeException.
     */
    private void notifyProtocols(String nodeId, String path, MessageInputStream ds) {
        for (Protocol proto : protocols.values()) {
            try {
                proto.onMessageReceived(nodeId, path, ds);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same sharing rule for channels: every protocol gets the same input and output streams, and
     * the first exception stops the loop.
     */
    private void notifyProtocols(String nodeId, String path, ChannelInputStream ds, ChannelOutputStream out) {
        for (Protocol proto : protocols.values()) {
            try {
                proto.onChannelOpened(nodeId, path, ds, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static interface ConnectionCallback {
        public void isConnected(boolean connected);
    }

    /**
     * init runs once when add registers the protocol. onConnected runs after each client
     * connection that finds a reachable node. Paths passed to the other two methods have the
     * version prefix removed, and the message stream is null for empty payloads.
     */
    public static interface Protocol {
        public void init(Context ctx, Connection connection);

        public void onMessageReceived(String nodeId, String path, MessageInputStream ds) throws Exception;

        public void onConnected();

        public void onChannelOpened(String nodeId, String path, ChannelInputStream ds, ChannelOutputStream out) throws Exception;

    }

    public static interface MessageDataProvider {
        public void fillData(MessageOutputStream out) throws IOException;
    }

    /**
     * The constructor reads a serialization stream header, so its bytes must come from an
     * ObjectOutputStream such as MessageOutputStream.
     */
    public static class MessageInputStream extends ObjectInputStream {
        public MessageInputStream(InputStream in) throws IOException {
            super(in);
        }

        public Uri readUri() throws IOException {
            String url = readUTF();
            // An empty string decodes to null, so a sender can encode a null Uri by writing "".
            return url.length() == 0 ? null : Uri.parse(url);
        }
    }

    /**
     * Closing the input stream reports to the wrapper, which closes the channel once the output
     * side has also been closed.
     */
    public static class ChannelInputStream extends DataInputStream {
        private final ChannelWrapper wrapper;

        public ChannelInputStream(ChannelWrapper wrapper, InputStream in) throws IOException {
            super(in);
            this.wrapper = wrapper;
        }

        @Override
        public void close() throws IOException {
            super.close();
            if (wrapper != null) {
                wrapper.inClosed();
            }
        }
    }

    /**
     * Closing the output stream reports to the wrapper, so the channel stays open until the input
     * side has also been closed.
     */
    public static class ChannelOutputStream extends DataOutputStream {
        private final ChannelWrapper wrapper;

        public ChannelOutputStream(ChannelWrapper wrapper, OutputStream out) throws IOException {
            super(out);
            this.wrapper = wrapper;
        }

        @Override
        public void close() throws IOException {
            super.close();
            if (wrapper != null) {
                wrapper.outClosed();
            }
        }


        /**
         * Each call wraps this stream in a fresh ObjectOutputStream, which writes its own header
         * before the object. A reader therefore needs a new ObjectInputStream per object. The
         * wrapper is flushed but not closed, so the channel stays open.
         */
        public final void writeObject(Object object) throws IOException {
            ObjectOutputStream os = new ObjectOutputStream(this);
            os.writeObject(object);
            os.flush();
        }

        /**
         * Writes length as a long, then copies every remaining byte of in using 2000-byte reads,
         * and finally closes in.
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
     * Asks for the channel's input stream, then its output stream, both asynchronously. If either
     * request fails, the channel is closed. Otherwise both streams are wrapped and given to the
     * callback.
     */
    private class ChannelWrapper {
        /**
         * Removes this wrapper from the shared set under the lock, then closes the remote channel.
         */
        public void closeChannel() {
            synchronized (channelLock) {
                if (channels.contains(this)) {
                    channels.remove(this);
                }
            }

            channel.close(googleApiClient);
        }

        private Channel channel;
        private boolean inClosed;
        private boolean outClosed;

        public ChannelWrapper(final String path, final Channel channel, final ChannelDataProvider callback) {
            this.channel = channel;
            synchronized (channelLock) {
                channels.add(this);
            }
            channel.getInputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {
                @Override
                public void onResult(final Channel.GetInputStreamResult getInputStreamResult) {
                    if (!getInputStreamResult.getStatus().isSuccess()) {
                        closeChannel();
                    } else {
                        channel.getOutputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetOutputStreamResult>() {
                            @Override
                            public void onResult(Channel.GetOutputStreamResult getOutputStreamResult) {
                                if (!getOutputStreamResult.getStatus().isSuccess()) {
                                    closeChannel();
                                } else {
                                    try {
                                        // Paths ending in "_uncompressed" use raw streams. All
                                        // other paths pair an InflaterInputStream with a
                                        // DeflaterOutputStream, so both ends must choose the same
                                        // mode.
                                        boolean compressed = !path.endsWith("_uncompressed");
                                        InputStream in = compressed ? new InflaterInputStream(getInputStreamResult.getInputStream()) : getInputStreamResult.getInputStream();
                                        OutputStream out = compressed ? new DeflaterOutputStream(getOutputStreamResult.getOutputStream()) : getOutputStreamResult.getOutputStream();
                                        ChannelInputStream dataIn = new ChannelInputStream(ChannelWrapper.this, in);
                                        ChannelOutputStream dataOut = new ChannelOutputStream(ChannelWrapper.this, out);
                                        callback.onChannelOpened(path, dataIn, dataOut);
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        closeChannel();
                                    }
                                }
                            }
                        });

                    }
                }
            });

        }

        /**
         * The channel closes only when both flags are set; closing the input alone leaves it open
         * for writing.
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


    }

    /**
     * Called with the unversioned path and the wrapped stream pair once both channel streams are
     * available.
     */
    public static interface ChannelDataProvider {
        public void onChannelOpened(String path, ChannelInputStream ds, ChannelOutputStream out) throws Exception;
    }

    public static class MessageOutputStream extends ObjectOutputStream {
        public MessageOutputStream(OutputStream out) throws IOException {
            super(out);
        }
    }
}
