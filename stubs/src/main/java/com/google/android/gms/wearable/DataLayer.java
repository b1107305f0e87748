// Stand-in for Google Play Services (wearable data layer): the data layer itself, inside one process.
// Every GoogleApiClient built with Wearable.API is a node, named after its owner (the package of the
// code that built it, e.g. one half's connection package). A node receives through the
// WearableListenerService declared in the manifest in that same package, and advertises the
// capabilities listed in that service's meta-data "com.google.android.gms.wearable.capabilities"
// (comma separated). When a node appears, it and the nodes already there are told of each other
// (onPeerConnected); a client that disconnects leaves (onPeerDisconnected) until it connects again. A node reaches only the other nodes: messages and channels go to the target's
// listener service, events and results are delivered on the main looper. Channels are in-memory pipes.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class DataLayer implements Api.ClientHook, MessageApi, ChannelApi, CapabilityApi {
    static final DataLayer INSTANCE = new DataLayer();
    static final String CAPABILITIES = "com.google.android.gms.wearable.capabilities";
    private static final Status NOT_CONNECTED = new Status(4000, "TARGET_NODE_NOT_CONNECTED");

    private final Map<String, Peer> peers = new LinkedHashMap<>();

    private final class Peer implements Node {
        final String id;
        final Context context;
        final Set<String> capabilities = new HashSet<>();
        Class<?> serviceClass;
        WearableListenerService service;

        Peer(String id, Context context) {
            this.id = id;
            this.context = context;
        }

        @Override
        public String getId() {
            return id;
        }

        /**
         * The listener service is made with its no-argument constructor and kept as long as this
         * Peer lives, whereas the library binds the declared service through the system, which can
         * create and destroy it.
         */
        synchronized WearableListenerService service() throws Exception {
            if (service == null && serviceClass != null) {
                service = (WearableListenerService) serviceClass.getConstructor().newInstance();
                service.attach(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            return service;
        }

        @Override
        public String toString() {
            return "Node{" + id + "}";
        }
    }

    private interface Event {
        void deliver(WearableListenerService service);
    }

    @Override
    public void onBuilt(GoogleApiClient client) {
        if (peer(client.getOwner()) != null) {
            return;
        }
        Context context = client.getContext();
        Peer peer = new Peer(client.getOwner(), context);
        try {
            ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_META_DATA).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                if (info.name.startsWith(peer.id + ".") && info.name.indexOf('.', peer.id.length() + 1) < 0) {
                    Class<?> c = Class.forName(info.name);
                    if (WearableListenerService.class.isAssignableFrom(c)) {
                        peer.serviceClass = c;
                        // Capabilities come from this service meta-data here; the library reads
                        // them from the android_wear_capabilities string array in the app's
                        // resources.
                        String caps = info.metaData == null ? null : info.metaData.getString(CAPABILITIES);
                        if (caps != null) {
                            peer.capabilities.addAll(Arrays.asList(caps.split(",")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Wearable", "No listener service for node " + peer.id, e);
        }
        Peer[] others;
        synchronized (peers) {
            if (peers.containsKey(peer.id)) {
                return;
            }
            others = peers.values().toArray(new Peer[0]);
            peers.put(peer.id, peer);
        }
        for (final Peer other : others) {
            deliver(other, new Event() {
                @Override
                public void deliver(WearableListenerService service) {
                    service.onPeerConnected(peer);
                }
            });
            deliver(peer, new Event() {
                @Override
                public void deliver(WearableListenerService service) {
                    service.onPeerConnected(other);
                }
            });
        }
    }

    @Override
    public void onDisconnected(GoogleApiClient client) {
        final Peer gone;
        Peer[] others;
        synchronized (peers) {
            gone = peers.remove(client.getOwner());
            others = peers.values().toArray(new Peer[0]);
        }
        for (final Peer other : gone == null ? new Peer[0] : others) {
            deliver(other, new Event() {
                @Override
                public void deliver(WearableListenerService service) {
                    service.onPeerDisconnected(gone);
                }
            });
        }
    }

    private Peer peer(String id) {
        synchronized (peers) {
            return id == null ? null : peers.get(id);
        }
    }

    private Peer target(GoogleApiClient client, String nodeId) {
        Peer target = peer(nodeId);
        return target == null || target.id.equals(client.getOwner()) || peer(client.getOwner()) == null ? null : target;
    }

    private void deliver(final Peer target, final Event event) {
        // Every event runs on the main looper here, whereas the library calls
        // WearableListenerService methods on a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    WearableListenerService service = target.service();
                    if (service != null) {
                        event.deliver(service);
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    Log.e("Wearable", "Cannot start the listener service of " + target, e);
                }
            }
        });
    }

    /**
     * nodeFilter is ignored: FILTER_REACHABLE and any other value give the same set, namely every
     * other registered node that lists the capability.
     */
    @Override
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        final Set<Node> nodes = new HashSet<>();
        synchronized (peers) {
            for (Peer p : peers.values()) {
                if (!p.id.equals(client.getOwner()) && p.capabilities.contains(capability)) {
                    nodes.add(p);
                }
            }
        }
        final CapabilityInfo info = new CapabilityInfo() {
            @Override
            public Set<Node> getNodes() {
                return nodes;
            }
        };
        return done(new GetCapabilityResult() {
            @Override
            public CapabilityInfo getCapability() {
                return info;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, final String path, byte[] data) {
        Peer target = target(client, nodeId);
        final Status status = target == null ? NOT_CONNECTED : Status.RESULT_SUCCESS;
        if (target != null) {
            final String source = client.getOwner();
            final byte[] copy = data == null ? new byte[0] : data.clone();
            deliver(target, new Event() {
                @Override
                public void deliver(WearableListenerService service) {
                    service.onMessageReceived(new MessageEvent() {
                        @Override
                        public String getPath() {
                            return path;
                        }

                        @Override
                        public String getSourceNodeId() {
                            return source;
                        }

                        @Override
                        public byte[] getData() {
                            return copy;
                        }
                    });
                }
            });
        }
        return done(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId, String path) {
        Peer target = target(client, nodeId);
        final Status status = target == null ? NOT_CONNECTED : Status.RESULT_SUCCESS;
        final Channel local;
        if (target != null) {
            Pipe there = new Pipe();
            Pipe back = new Pipe();
            local = new End(target.id, path, back, there);
            final End remote = new End(client.getOwner(), path, there, back);
            deliver(target, new Event() {
                @Override
                public void deliver(WearableListenerService service) {
                    service.onChannelOpened(remote);
                }
            });
        } else {
            local = null;
        }
        return done(new OpenChannelResult() {
            @Override
            public Channel getChannel() {
                return local;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    private <R extends Result> PendingResult<R> done(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }

    /** One end of a channel: reads what the other end writes and the other way round. */
    private final class End implements Channel {
        private final String nodeId;
        private final String path;
        private final Pipe in;
        private final Pipe out;

        End(String nodeId, String path, Pipe in, Pipe out) {
            this.nodeId = nodeId;
            this.path = path;
            this.in = in;
            this.out = out;
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public PendingResult<Status> close(GoogleApiClient client) {
            // Closing only ends both pipes, so reads at either end see end of stream once buffered
            // bytes are gone; unlike the library, no onChannelClosed is delivered to either side's
            // listener service.
            in.close();
            out.close();
            return done(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
            return done(new GetInputStreamResult() {
                @Override
                public InputStream getInputStream() {
                    return in.input;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
            return done(new GetOutputStreamResult() {
                @Override
                public OutputStream getOutputStream() {
                    return out.output;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    /** A one-way byte pipe with an unbounded buffer: writes never block, reads wait for data or close. */
    private static final class Pipe {
        private byte[] buf = new byte[8192];
        private int start;
        private int end;
        private boolean closed;

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (len == 0) {
                        return 0;
                    }
                    while (start == end && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (start == end) {
                        return -1;
                    }
                    int n = Math.min(len, end - start);
                    System.arraycopy(buf, start, b, off, n);
                    start += n;
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return end - start;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) {
                        throw new IOException("Channel closed");
                    }
                    if (start == end) {
                        start = end = 0;
                    }
                    if (end + len > buf.length) {
                        System.arraycopy(buf, start, buf, 0, end - start);
                        end -= start;
                        start = 0;
                        if (end + len > buf.length) {
                            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, end + len));
                        }
                    }
                    System.arraycopy(b, off, buf, end, len);
                    end += len;
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };
    }
}
