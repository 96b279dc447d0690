// GameServer: a plain stand-in for the game's real server, which is not rebuilt. It lets the client run and is
// meant for manual tries; it speaks the client's wire format (SocketClient, EventDispatcher, GameController).
//
// Run: java stubs/GameServer.java PORT SCRIPT
//
// It listens on the loopback address, serves one client at a time (then accepts the next, so the client can
// reconnect), prints the client's handshake line and every client packet, decoded and checked, one a line:
// `handshake <text>`, `recv <code> <values...>` (bytes left over after the known values are shown as hex) or
// `bad <reason>`. It answers each heartbeat (code 1) with code 1. For each connection it plays the script from
// the start; after the script it keeps reading.
//
// Script (UTF-8), one server message a line: its code, then fields b:N (byte), s:N (short), i:N (int), u:TEXT
// (writeUTF; TEXT may hold spaces and runs to the end of the line or to the next " b:", " s:", " i:", " u:" or
// " x:"), x:HEX (raw bytes). Also `wait CODE` (until a client packet with that code has arrived; each wait uses
// up one such packet), `sleep MS`, `close` (closes the socket). Blank lines and lines starting with # are ignored.

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    private static final short MARKER = (short) 0xFEFE;
    private static final short TRAILER = (short) 0xAAAA;
    /** The frame of code 1, as the real server answers each heartbeat. */
    private static final byte[] HEARTBEAT_ANSWER = {0, 4, 0, 1};
    /** Value layout of the client's packets: b byte, s short, i int, u UTF. */
    private static final Map<Integer, String> LAYOUTS =
            Map.of(1, "", 2, "i", 3, "bb", 4, "sib", 5, "i", 2032, "ssisbbu");

    /** One script line; frame is null for wait, sleep and close. */
    record Step(String line, byte[] frame) {}

    private final Socket socket;
    private final Map<Integer, Integer> arrived = new HashMap<>();
    private boolean open = true;

    private GameServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/GameServer.java PORT SCRIPT");
            System.exit(2);
        }
        List<Step> script = load(Path.of(args[1]));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, loopback)) {
            while (true) {
                try (Socket socket = server.accept()) {
                    new GameServer(socket).serve(script);
                } catch (IOException | InterruptedException e) {
                    System.err.println("connection ended: " + e);
                }
            }
        }
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- script ----

    private static List<Step> load(Path path) throws IOException {
        List<Step> steps = new ArrayList<>();
        List<String> lines = Files.readAllLines(path, UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            try {
                switch (words[0]) {
                    case "close" -> steps.add(new Step(line, null));
                    case "wait", "sleep" -> {
                        Long.parseLong(words[1]);
                        steps.add(new Step(line, null));
                    }
                    default -> steps.add(new Step(line, frame(line)));
                }
            } catch (RuntimeException e) {
                System.err.println(path + ":" + (n + 1) + ": bad line: " + line + " (" + e + ")");
                System.exit(2);
            }
        }
        return steps;
    }

    /** The frame for a message line: short N (whole frame length), short code, then the fields. */
    private static byte[] frame(String line) {
        String[] parts = line.split("\\s+(?=[bsiux]:)");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(0);
            out.writeShort(Integer.parseInt(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                String value = parts[i].substring(2);
                switch (parts[i].charAt(0)) {
                    case 'b' -> out.writeByte(Integer.parseInt(value));
                    case 's' -> out.writeShort(Integer.parseInt(value));
                    case 'i' -> out.writeInt(Integer.parseInt(value));
                    case 'u' -> out.writeUTF(value);
                    default -> out.write(HexFormat.of().parseHex(value));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] frame = bytes.toByteArray();
        if (frame.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("frame too long");
        }
        frame[0] = (byte) (frame.length >> 8);
        frame[1] = (byte) frame.length;
        return frame;
    }

    // ---- one connection ----

    private void serve(List<Step> script) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return;
            }
            handshake.write(b);
        }
        print("handshake " + handshake.toString(UTF_8));
        Thread reader = new Thread(() -> read(in));
        reader.start();
        for (Step step : script) {
            String[] words = step.line().split("\\s+");
            if (step.frame() != null) {
                send(step.frame());
                print("sent " + step.line());
            } else if (words[0].equals("wait")) {
                if (!await(Integer.parseInt(words[1]))) {
                    break;
                }
            } else if (words[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(words[1]));
            } else {
                socket.close();
                break;
            }
        }
        reader.join();
    }

    /** Writes one frame; the script and the heartbeat answers share the socket. */
    private synchronized void send(byte[] frame) throws IOException {
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    /** Waits for a packet with this code and uses it up; false when the client went away first. */
    private synchronized boolean await(int code) throws InterruptedException {
        while (arrived.getOrDefault(code, 0) == 0) {
            if (!open) {
                return false;
            }
            wait();
        }
        arrived.merge(code, -1, Integer::sum);
        return true;
    }

    private synchronized void arrive(int code) {
        arrived.merge(code, 1, Integer::sum);
        notifyAll();
    }

    private void read(DataInputStream in) {
        try {
            while (readPacket(in)) {
                // next packet
            }
        } catch (IOException e) {
            // the client went away, or the script closed the socket
        }
        synchronized (this) {
            open = false;
            notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Reads, checks and prints one packet; false when framing is lost. */
    private boolean readPacket(DataInputStream in) throws IOException {
        short marker = in.readShort();
        if (marker != MARKER) {
            print(String.format("bad marker 0x%04X", marker & 0xFFFF));
            return false;
        }
        byte seq = in.readByte();
        short length = in.readShort();
        if (length < 4) {
            print("bad length " + length);
            return false;
        }
        byte[] payload = new byte[length - 2];
        in.readFully(payload);
        int sum = (seq & 0xFF) + ((length >> 8) & 0xFF) + (length & 0xFF);
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        int checksum = in.readInt();
        short trailer = in.readShort();
        if (checksum != sum) {
            print("bad checksum " + checksum + ", expected " + sum);
        } else if (trailer != TRAILER) {
            print(String.format("bad trailer 0x%04X", trailer & 0xFFFF));
        } else {
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= (byte) (seq + i);
            }
            report(payload);
        }
        return true;
    }

    private void report(byte[] payload) throws IOException {
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
        int code = p.readShort();
        StringBuilder line = new StringBuilder("recv " + code);
        try {
            for (char type : LAYOUTS.getOrDefault(code, "").toCharArray()) {
                line.append(' ').append(switch (type) {
                    case 'b' -> p.readByte();
                    case 's' -> p.readShort();
                    case 'i' -> p.readInt();
                    default -> p.readUTF();
                });
            }
        } catch (EOFException e) {
            print("bad payload " + HexFormat.of().formatHex(payload) + " (too short for code " + code + ")");
            return;
        }
        if (p.available() > 0) {
            line.append(' ').append(HexFormat.of().formatHex(p.readAllBytes()));
        }
        print(line.toString());
        if (code == 1) {
            send(HEARTBEAT_ANSWER);
        }
        arrive(code);
    }
}
