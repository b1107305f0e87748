/*
 * Opens a TCP port on the loopback address and forwards each accepted socket over its own
 * Connection channel on BRIDGE_CHANNEL. setPort opens the server socket and starts one accept
 * thread that never exits. For each accepted socket, the connection is asked to open a channel.
 * Once the channel opens, two threads copy bytes in opposite directions until their side ends.
 * init must run before setPort, because channels are opened through the stored connection, and the
 * Protocol callbacks play no part in the bridging.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class HttpBridge implements Connection.Protocol {
    private static final String BRIDGE_CHANNEL = "/http_bridge_channel_uncompressed";

    private Context context;
    private int port;
    private ServerSocket serverSocket;
    private Connection connection;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    /**
     * Returns 0 before setPort is called and after setPort fails.
     */
    public int getPort() {
        return port;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String senderId, String path, Connection.MessageInputStream ds) throws Exception {
    }

    @Override
    public void onChannelOpened(String senderId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    public void setPort(int port) {
        try {
            this.port = port;
            Log.d("Bridge", "Creating proxy server socket");
            // Allows a backlog of 50 pending connections. Binding to loopback means only this
            // device can reach the port.
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            Log.d("Bridge", "Proxy server socket created");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop never exits. A failed accept is logged and retried after 100 ms, so
                    // a lasting error does not spin the CPU.
                    while (true) {
                        try {
                            Socket socket = serverSocket.accept();
                            // Returns at once. The socket's streams are handed to the channel
                            // callback and pumped there on separate threads.
                            createSocketBridge(socket.getInputStream(), socket.getOutputStream());
                        } catch (IOException e) {
                            Log.d("Bridge", "Proxy socket accept failed " + e.getMessage());
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                            }
                        }
                    }
                }
            }, "BridgeServerSocket").start();
        } catch (IOException e) {
            // Reset so that getPort reports no listening server.
            this.port = 0;
            Log.d("Bridge", "Proxy server failed " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void createSocketBridge(final InputStream socketIn, final OutputStream socketOut) {
        connection.openChannel(BRIDGE_CHANNEL, new Connection.ChannelDataProvider() {
            @Override
            public void onChannelOpened(String path, Connection.ChannelInputStream channelIn, Connection.ChannelOutputStream channelOut) throws Exception {
                // Random id in the range 0–9999, used only in log lines and thread names, so two
                // bridges may share an id.
                int id = new Random().nextInt(10000);
                createBridge(id, socketIn, socketOut, channelIn, channelOut);
                Log.d("Bridge", "Connection " + id + " created");
            }
        });
    }

    private void createBridge(final int id, final InputStream socketIn, final OutputStream socketOut, final InputStream channelIn, final OutputStream channelOut) {
        // Copies channel to socket. On end or error it closes the socket output and the channel
        // input, and the opposite thread closes its own pair.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte buffer[] = new byte[2000];
                    while (true) {
                        int n = channelIn.read(buffer, 0, buffer.length);
                        if (n == -1)
                            break;
                        socketOut.write(buffer, 0, n);
                    }
                    Log.d("Bridge", "Connection " + id + " channel EOF");
                } catch (IOException e) {
                    Log.d("Bridge", "Connection " + id + " channel IOException " + e.getMessage());
                }

                try {
                    socketOut.close();
                } catch (IOException e) {
                }
                try {
                    channelIn.close();
                } catch (IOException e) {
                }
            }
        }, "BridgeInput" + id).start();

        // Copies socket to channel. Closing the channel output when the socket reaches end of
        // stream signals the end of data to the peer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte buffer[] = new byte[2000];
                    while (true) {
                        int n = socketIn.read(buffer, 0, buffer.length);
                        if (n == -1)
                            break;
                        channelOut.write(buffer, 0, n);
                    }
                    Log.d("Bridge", "Connection " + id + " socket EOF");
                } catch (IOException e) {
                    Log.d("Bridge", "Connection " + id + " socket IOException " + e.getMessage());
                }

                try {
                    channelOut.close();
                } catch (IOException e) {
                }
                try {
                    socketIn.close();
                } catch (IOException e) {
                }
            }
        }, "BridgeOutput" + id).start();
    }
}
