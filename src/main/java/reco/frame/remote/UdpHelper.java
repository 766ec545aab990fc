/*
 * Keeps one UdpHelper per port and uses one DatagramSocket per helper both to send a text and to
 * read every reply. startListen must run before send, because send uses the socket that
 * startListen opened. Replies are read on a background thread, and each reply's whole text is
 * handed to the listener on the main looper. closeServer closes that socket, which makes the
 * blocked receive throw and ends the reading thread.
 */
package reco.frame.remote;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * 通过UDP广播寻找设备：从同一个socket发出请求并接收设备的回复
 */
public class UdpHelper {
    /**
     * Read and written only inside the synchronized instance(), so two callers asking for the same
     * port get the same helper.
     */
    private static HashMap<Integer, UdpHelper> helpers = new HashMap<Integer, UdpHelper>();
    /**
     * Where send() goes; the broadcast address unless pointed at one box.
     */
    public String broadcastAddress = "255.255.255.255";
    /**
     * Only the destination port of send(); new DatagramSocket() binds to any free local port, and
     * replies arrive there.
     */
    private int port;
    private DatagramSocket socket;
    private Handler handler = new Handler(Looper.getMainLooper());

    private UdpHelper(int port) {
        this.port = port;
    }

    public static synchronized UdpHelper instance(int port) {
        UdpHelper helper = helpers.get(port);
        if (helper == null) {
            helper = new UdpHelper(port);
            helpers.put(port, helper);
        }
        return helper;
    }

    public interface OnUdpListener {
        void onMessageReceiver(String ip);
    }

    public void startListen(final OnUdpListener listener) {
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Captured so this thread keeps reading the socket opened here even if a later startListen
        // replaces the field.
        final DatagramSocket listenSocket = socket;
        new Thread() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    // Ends when closeServer() closes the socket.
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        listenSocket.receive(packet);
                        // Decoded with the platform default charset and only up to getLength(),
                        // since buf is reused for every packet.
                        final String text = new String(packet.getData(), 0, packet.getLength());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMessageReceiver(text);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void send(final String text) {
        final DatagramSocket sendSocket = socket;
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] data = text.getBytes();
                    sendSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(broadcastAddress), port));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void closeServer() {
        if (socket != null) {
            socket.close();
        }
    }
}
