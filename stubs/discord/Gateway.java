/*
 * Stand-in for Discord's gateway (wss://gateway.discord.gg), part of the Discord stand-in of Discord.java:
 * HELLO, IDENTIFY answered with READY and GUILD_CREATE, heartbeats, member chunks, and the dispatch of every
 * event that follows a change of the guild, over TLS on 127.0.0.2:443. It speaks the little of the WebSocket
 * protocol that this needs over the JDK's SSLServerSocket: with Java-WebSocket's TLS channel a frame was at
 * times held back until the next one, and the bot's start stalled.
 */
package discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * Imitates Discord's gateway over TLS WebSocket frames: each accepted socket gets its own thread
 * that completes the handshake, sends HELLO and answers heartbeats, IDENTIFY, RESUME and member
 * requests, while dispatch pushes events to identified sessions, each with its own sequence
 * counter.
 */
class Gateway {
    private final Discord discord;
    private final ServerSocket server;
    /** Identified sessions and the sequence number of each. */
    private final Map<Socket, AtomicInteger> sessions = new ConcurrentHashMap<>();

    Gateway(Discord discord, SSLContext tls) throws IOException {
        this.discord = discord;
        server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 2}));
        Thread accept = new Thread(() -> {
            while (true)
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "gateway session").start();
                } catch (IOException e) {
                    System.out.println("[gateway] accept failed: " + e.getMessage());
                }
        }, "gateway");
        accept.setDaemon(true);
        accept.start();
    }

    private static void send(Socket socket, int op, Integer seq, String type, JsonNode d) {
        ObjectNode payload = Discord.JSON.createObjectNode().put("op", op);
        payload.set("d", d);
        if (seq != null)
            payload.put("s", seq).put("t", type);
        frame(socket, 1, payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one unmasked, final frame. */
    private static void frame(Socket socket, int opcode, byte[] data) {
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(0x80 | opcode);
                if (data.length < 126)
                    out.write(data.length);
                else if (data.length < 65536)
                    out.write(new byte[] {126, (byte) (data.length >> 8), (byte) data.length});
                else {
                    out.write(127);
                    for (int shift = 56; shift >= 0; shift -= 8)
                        out.write((int) ((long) data.length >> shift));
                }
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("[gateway] send failed: " + e.getMessage());
        }
    }

    private void dispatch(Socket socket, String type, JsonNode d) {
        AtomicInteger seq = sessions.get(socket);
        if (seq != null)
            send(socket, 0, seq.incrementAndGet(), type, d);
    }

    /** Sends the event to every identified session of the bot. */
    void dispatch(String type, JsonNode d) {
        System.out.println("[gateway] " + type);
        sessions.keySet().forEach(socket -> dispatch(socket, type, d));
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String key = null;
            for (String line; !(line = readLine(in)).isEmpty(); )
                if (line.toLowerCase().startsWith("sec-websocket-key:"))
                    key = line.substring(18).trim();
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            send(socket, 10, null, null, Discord.JSON.createObjectNode().put("heartbeat_interval", 41250));
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int head = in.readUnsignedByte(), opcode = head & 0x0F, second = in.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126)
                    length = in.readUnsignedShort();
                else if (length == 127)
                    length = in.readLong();
                byte[] mask = new byte[4], data = new byte[(int) length];
                if ((second & 0x80) != 0)
                    in.readFully(mask);
                in.readFully(data);
                for (int i = 0; i < data.length; i++)
                    data[i] ^= mask[i % 4];
                if (opcode == 8) {
                    frame(socket, 8, data);
                    return;
                }
                if (opcode == 9)
                    frame(socket, 10, data);
                if (opcode > 2)
                    continue;
                message.write(data);
                if ((head & 0x80) != 0) {
                    onMessage(socket, message.toString(StandardCharsets.UTF_8));
                    message.reset();
                }
            }
        } catch (Exception e) {
            // the bot went away
        } finally {
            sessions.remove(socket);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; )
            if (c < 0)
                throw new IOException("closed");
            else if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    private void onMessage(Socket socket, String text) throws IOException {
        JsonNode payload = Discord.JSON.readTree(text);
        JsonNode d = payload.path("d");
        switch (payload.path("op").asInt()) {
            case 1 -> send(socket, 11, null, null, null);
            case 2 -> {
                synchronized (discord) {
                    sessions.put(socket, new AtomicInteger());
                    // Intents are only logged, so every later dispatch reaches each identified
                    // session whatever its intents, and no token is checked; Discord filters
                    // events by intents and closes the connection on a bad token.
                    System.out.println("[gateway] IDENTIFY, intents " + d.path("intents").asInt());
                    dispatch(socket, "READY", discord.ready());
                    dispatch(socket, "GUILD_CREATE", discord.guildCreate());
                }
            }
            // A resume always fails here with op 9 and d false, whereas Discord can replay missed
            // events after a valid resume.
            case 6 -> send(socket, 9, null, null, Discord.JSON.getNodeFactory().booleanNode(false));
            case 8 -> {
                System.out.println("[gateway] REQUEST_GUILD_MEMBERS " + d.path("guild_id"));
                for (JsonNode id : d.path("guild_id").isArray() ? d.path("guild_id") : List.of(d.path("guild_id")))
                    if (id.asText().equals(discord.guildId))
                        dispatch(socket, "GUILD_MEMBERS_CHUNK", discord.chunk(d));
            }
            // Unknown opcodes are ignored here, while Discord closes the connection with code
            // 4001.
            default -> {
            }
        }
    }
}
