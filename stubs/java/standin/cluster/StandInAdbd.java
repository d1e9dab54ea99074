/*
 * Stand-in (test and start class path only, never packaged) for the car's own adbd, which the
 * head unit serves on 127.0.0.1:5555 as the shell user. It speaks the ADB wire protocol over TCP
 * as far as dadb's shell commands need (CNXN, AUTH, OPEN "shell,v2,raw:…", WRTE/OKAY/CLSE with
 * shell v2 packets) and answers the commands the app sends:
 *   id                                        -> uid 2000 (shell)
 *   service list                              -> the system's services with one AutoContainer
 *   service call <svc> 2 i32 1000 i32 <info> s16 null
 *                                             -> a Binder reply; a known layout becomes the last
 *                                                layout (layouts() keeps them all, in order)
 *   am broadcast -n <component> --es frame F  -> delivered; frames() keeps F
 * Any other command is not found (exit 127). With usbDebuggingAllowed false it asks for the key
 * and never answers, as a head unit whose "allow USB debugging?" prompt nobody has tapped.
 * Start in-process with new StandInAdbd(0).start() (then System.setProperty("branorel.adbPort",
 * port)), or on its own: java standin.cluster.StandInAdbd [port] (default 5555).
 */
package standin.cluster;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInAdbd implements AutoCloseable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int AUTH_TOKEN = 1, AUTH_RSA_PUBLIC = 3;
    private static final Pattern CALL =
        Pattern.compile("service call (\\S+) 2 i32 1000 i32 (-?\\d+) s16 null");
    /** The AutoContainer info values the cluster knows: restore, profile, projection, layouts. */
    private static final List<Integer> LAYOUTS = List.of(0, 31, 16, 35, 18, 45, 46);

    private final ServerSocket server;
    private final List<Integer> layouts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private volatile String autoContainerService = "AutoContainer";
    private volatile boolean usbDebuggingAllowed = true;

    public StandInAdbd(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
    }

    public int port() { return server.getLocalPort(); }

    public StandInAdbd start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "adbd-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "adbd-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** The name the AutoContainer service is listed under; null lists none. */
    public void setAutoContainerService(String name) { autoContainerService = name; }

    public void setUsbDebuggingAllowed(boolean allowed) { usbDebuggingAllowed = allowed; }

    /** The last layout AutoContainer was asked for, or null before any call. */
    public Integer lastLayout() {
        synchronized (layouts) { return layouts.isEmpty() ? null : layouts.get(layouts.size() - 1); }
    }

    public List<Integer> layouts() { synchronized (layouts) { return new ArrayList<>(layouts); } }

    public List<String> frames() { synchronized (frames) { return new ArrayList<>(frames); } }

    public List<String> commands() { synchronized (commands) { return new ArrayList<>(commands); } }

    public void clear() { layouts.clear(); frames.clear(); commands.clear(); }

    @Override public void close() throws IOException { server.close(); }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int nextId = 1;
            while (true) {
                int[] header = new int[6];
                byte[] headerBytes = new byte[24];
                in.readFully(headerBytes);
                ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(header);
                byte[] payload = new byte[header[3]];
                in.readFully(payload);
                int command = header[0];
                if (command == CNXN) {
                    if (usbDebuggingAllowed) connected(out);
                    else send(out, AUTH, AUTH_TOKEN, 0, new byte[20]);
                } else if (command == AUTH && header[1] != AUTH_RSA_PUBLIC) {
                    // An unknown signature: ask again, which makes the host offer its public key.
                    send(out, AUTH, AUTH_TOKEN, 0, new byte[20]);
                } else if (command == AUTH) {
                    // The prompt stays on the head unit's screen; nothing is answered.
                } else if (command == OPEN) {
                    int local = header[1];
                    int remote = nextId++;
                    String destination = cString(payload);
                    send(out, OKAY, remote, local, null);
                    String prefix = "shell,v2,raw:";
                    byte[] reply = destination.startsWith(prefix)
                        ? shellReply(destination.substring(prefix.length()))
                        : shellPacket(3, new byte[] {1});
                    send(out, WRTE, remote, local, reply);
                    send(out, CLSE, remote, local, null);
                }
                // OKAY and CLSE from the host need no answer.
            }
        } catch (IOException ended) {
            // the host closed the session
        }
    }

    private void connected(OutputStream out) throws IOException {
        byte[] banner = "device::ro.product.name=cluster-standin;features=shell_v2,cmd\0"
            .getBytes(StandardCharsets.UTF_8);
        send(out, CNXN, 0x01000001, 256 * 1024, banner);
    }

    private byte[] shellReply(String command) {
        commands.add(command);
        String output;
        int exit = 0;
        Matcher call = CALL.matcher(command);
        if (command.equals("id")) {
            output = "uid=2000(shell) gid=2000(shell) groups=2000(shell),1007(log) context=u:r:shell:s0\n";
        } else if (command.equals("service list")) {
            StringBuilder list = new StringBuilder();
            List<String> names = new ArrayList<>(List.of("activity", "display", "package"));
            if (autoContainerService != null) names.add(autoContainerService);
            list.append("Found ").append(names.size()).append(" services:\n");
            for (int i = 0; i < names.size(); i++) list.append(i).append('\t').append(names.get(i)).append(": []\n");
            output = list.toString();
        } else if (call.matches()) {
            int info = Integer.parseInt(call.group(2));
            if (!call.group(1).equals(autoContainerService)) {
                output = "service: Service " + call.group(1) + " does not exist\n";
            } else if (LAYOUTS.contains(info)) {
                layouts.add(info);
                output = "Result: Parcel(00000000    '....')\n";
            } else {
                // an IllegalArgumentException reply (exception code -3)
                output = "Result: Parcel(fffffffd 00000000    '........')\n";
            }
        } else if (command.startsWith("am broadcast ") && command.contains(" --es frame ")) {
            frames.add(command.substring(command.indexOf(" --es frame ") + 12).trim());
            output = "Broadcasting: Intent { flg=0x400000 }\nBroadcast completed: result=0\n";
        } else {
            output = "/system/bin/sh: " + command.split(" ")[0] + ": inaccessible or not found\n";
            exit = 127;
        }
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        packets.writeBytes(shellPacket(1, output.getBytes(StandardCharsets.UTF_8)));
        packets.writeBytes(shellPacket(3, new byte[] {(byte) exit}));
        return packets.toByteArray();
    }

    private static byte[] shellPacket(int id, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) id).putInt(data.length).put(data).array();
    }

    private static String cString(byte[] payload) {
        int end = 0;
        while (end < payload.length && payload[end] != 0) end++;
        return new String(payload, 0, end, StandardCharsets.UTF_8);
    }

    private static synchronized void send(OutputStream out, int command, int arg0, int arg1, byte[] data)
        throws IOException {
        int length = data == null ? 0 : data.length;
        int checksum = 0;
        if (data != null) for (byte b : data) checksum += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~command);
        out.write(header.array());
        if (data != null) out.write(data);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        StandInAdbd adbd = new StandInAdbd(port).start();
        System.out.println("stand-in adbd on 127.0.0.1:" + adbd.port());
        Thread.currentThread().join();
    }
}
