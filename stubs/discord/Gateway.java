/*
 * Stand-in for Discord's gateway (wss://gateway.discord.gg), part of the Discord stand-in of Discord.java:
 * HELLO, IDENTIFY answered with READY and GUILD_CREATE, heartbeats, member chunks, and the dispatch of every
 * event that follows a change of the guild, over TLS on 127.0.0.2:443.
 */
package discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

class Gateway extends WebSocketServer {
    private final Discord discord;
    /** Identified sessions and the sequence number of each. */
    private final Map<WebSocket, AtomicInteger> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    Gateway(Discord discord, SSLContext tls) {
        super(new InetSocketAddress("127.0.0.2", 443));
        this.discord = discord;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }

    void begin() throws InterruptedException {
        start();
        started.await();
    }

    private static void send(WebSocket socket, int op, Integer seq, String type, JsonNode d) {
        ObjectNode payload = Discord.JSON.createObjectNode().put("op", op);
        payload.set("d", d);
        if (seq != null)
            payload.put("s", seq).put("t", type);
        socket.send(payload.toString());
    }

    private void dispatch(WebSocket socket, String type, JsonNode d) {
        AtomicInteger seq = sessions.get(socket);
        if (seq != null)
            send(socket, 0, seq.incrementAndGet(), type, d);
    }

    /** Sends the event to every identified session of the bot. */
    void dispatch(String type, JsonNode d) {
        System.out.println("[gateway] " + type);
        sessions.keySet().forEach(socket -> dispatch(socket, type, d));
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        send(socket, 10, null, null, Discord.JSON.createObjectNode().put("heartbeat_interval", 41250));
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            JsonNode payload = Discord.JSON.readTree(text);
            JsonNode d = payload.path("d");
            switch (payload.path("op").asInt()) {
                case 1 -> send(socket, 11, null, null, null);
                case 2 -> {
                    synchronized (discord) {
                        sessions.put(socket, new AtomicInteger());
                        System.out.println("[gateway] IDENTIFY, intents " + d.path("intents").asInt());
                        dispatch(socket, "READY", discord.ready());
                        dispatch(socket, "GUILD_CREATE", discord.guildCreate());
                    }
                }
                case 6 -> send(socket, 9, null, null, Discord.JSON.getNodeFactory().booleanNode(false));
                case 8 -> {
                    for (JsonNode id : d.path("guild_id").isArray() ? d.path("guild_id") : List.of(d.path("guild_id")))
                        if (id.asText().equals(discord.guildId))
                            dispatch(socket, "GUILD_MEMBERS_CHUNK", discord.chunk(d));
                }
                default -> {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sessions.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
