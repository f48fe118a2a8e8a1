/*
 * Working replacement for the tracking server www.gps-tracker.example, on loopback (the JVM that
 * runs the app resolves the host name through stubs/hosts). It listens on TCP 16801 and UDP 16701,
 * reads one masked frame a connection or datagram (2 length bytes with the top bit set, 4 mask
 * bytes, the UTF-8 JSON XORed with them), and answers one code byte on the same transport:
 * 4 when the length is wrong, 1 when the JSON is bad, 3 when act is not 5 or 6, 2 when user and
 * password are not an account it was started with, else 0. It keeps and prints what it accepted.
 */
package com.minetix.wiotlite.host;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingServer implements Closeable {
    public static final int TCP_PORT = 16801;
    public static final int UDP_PORT = 16701;
    static final int OK = 0, BAD_JSON = 1, BAD_ACCOUNT = 2, BAD_ACT = 3, BAD_LENGTH = 4;

    /** One accepted position record, with the message it came in. */
    public static final class Record {
        public final String transport;
        public final int act;
        public final String user, device, dtm, inf;
        public final double lat, lon;
        public final int speed, bearing, satellites;

        Record(String transport, JSONObject message, JSONObject avl) throws JSONException {
            JSONObject udi = message.getJSONObject("udi");
            JSONObject gps = avl.getJSONObject("gps");
            this.transport = transport;
            act = message.getInt("act");
            user = udi.getString("un");
            device = udi.getJSONArray("dl").getJSONObject(0).getString("dn");
            dtm = avl.getString("dtm");
            inf = avl.getString("inf");
            lat = gps.getDouble("lat");
            lon = gps.getDouble("lon");
            speed = gps.getInt("spd");
            bearing = gps.getInt("ang");
            satellites = gps.getInt("sat");
        }

        @Override
        public String toString() {
            return transport + " act " + act + " " + user + "/" + device + " dtm " + dtm + " inf \"" + inf + "\" lat " + lat
                    + " lon " + lon + " speed " + speed + " bearing " + bearing + " sat " + satellites;
        }
    }

    private final Map<String, String> accounts;
    private final List<Record> accepted = new ArrayList<Record>();
    private ServerSocket tcp;
    private DatagramSocket udp;

    /** accounts: user name to password. */
    public TrackingServer(Map<String, String> accounts) {
        this.accounts = accounts;
    }

    public TrackingServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(loopback, TCP_PORT));
        udp = new DatagramSocket(new InetSocketAddress(loopback, UDP_PORT));
        daemon("tcp", this::serveTcp);
        daemon("udp", this::serveUdp);
        return this;
    }

    private static void daemon(String name, Runnable loop) {
        Thread thread = new Thread(loop, "tracking-server-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket client = tcp.accept()) {
                client.setSoTimeout(2000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                int code;
                try {
                    int length = frameLength(in.readUnsignedByte(), in.readUnsignedByte());
                    byte[] frame = new byte[Math.max(length, 0)];
                    in.readFully(frame);
                    code = length < 4 ? BAD_LENGTH : accept("TCP", frame);
                } catch (IOException e) {
                    code = BAD_LENGTH;
                }
                client.getOutputStream().write(code);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                int code = BAD_LENGTH;
                if (packet.getLength() >= 2) {
                    int length = frameLength(buffer[0] & 0xff, buffer[1] & 0xff);
                    if (length >= 4 && packet.getLength() == length + 2) {
                        byte[] frame = new byte[length];
                        System.arraycopy(buffer, 2, frame, 0, length);
                        code = accept("UDP", frame);
                    }
                }
                udp.send(new DatagramPacket(new byte[] {(byte) code}, 1, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The count of bytes after the two length bytes, or -1 when the top bit is not set. */
    private static int frameLength(int high, int low) {
        return (high & 0x80) == 0 ? -1 : ((high & 0x7f) << 8) | low;
    }

    /** frame: the 4 mask bytes and the masked JSON. */
    private int accept(String transport, byte[] frame) {
        byte[] json = new byte[frame.length - 4];
        for (int i = 0; i < json.length; i++) json[i] = (byte) (frame[4 + i] ^ frame[i % 4]);
        List<Record> records = new ArrayList<Record>();
        try {
            JSONObject message = new JSONObject(new String(json, StandardCharsets.UTF_8));
            int act = message.getInt("act");
            if (act != 5 && act != 6) return BAD_ACT;
            JSONObject udi = message.getJSONObject("udi");
            String password = accounts.get(udi.getString("un"));
            if (password == null || !password.equals(udi.getString("uc"))) return BAD_ACCOUNT;
            JSONArray avls = message.getJSONArray("avl");
            for (int i = 0; i < avls.length(); i++) records.add(new Record(transport, message, avls.getJSONObject(i)));
        } catch (JSONException e) {
            return BAD_JSON;
        }
        synchronized (accepted) {
            accepted.addAll(records);
        }
        for (Record record : records) System.out.println("server accepted: " + record);
        return OK;
    }

    /** The records accepted so far, oldest first. */
    public List<Record> accepted() {
        synchronized (accepted) {
            return new ArrayList<Record>(accepted);
        }
    }

    @Override
    public void close() {
        if (tcp != null) try { tcp.close(); } catch (IOException ignore) { }
        if (udp != null) udp.close();
    }
}
