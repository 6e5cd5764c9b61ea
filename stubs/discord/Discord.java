/*
 * Stand-in for Discord, the host of this bot, which these machines can't reach: its REST API and CDN
 * (HTTPS on 127.0.0.1:443) and its gateway (Gateway.java, 127.0.0.2:443), for the one guild of guild.json
 * beside this file, kept in memory and changed for real. The bot reaches it unchanged, through the JVM
 * settings alone (stubs/hosts and the trust store made here); see the README. Not a test helper: run on
 * its own (main) it reads member actions from standard input; tests call the same methods in-process.
 */
package discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Discord {
    public static final ObjectMapper JSON = new ObjectMapper();
    static final Path DIR = Path.of("target", "stubs");
    static final String PASSWORD = "changeit";
    static final String API = "/api/v10/";

    public final String guildId, botId;
    final ObjectNode guild;
    final Map<String, ObjectNode> roles = new LinkedHashMap<>(), channels = new LinkedHashMap<>(),
            members = new LinkedHashMap<>(), voice = new LinkedHashMap<>(), ephemeral = new LinkedHashMap<>();
    final Map<String, List<ObjectNode>> messages = new HashMap<>();
    final Map<String, Interaction> interactions = new HashMap<>();
    /** Slash commands the bot registered, by name. */
    public final Map<String, ObjectNode> commands = new LinkedHashMap<>();
    final Gateway gateway;
    final HttpsServer https;
    private long lastId;

    /** Loads stubs/guild.json, starts the REST API, the CDN and the gateway, and returns once they listen. */
    public static Discord start() throws Exception {
        SSLContext tls = tls();
        Discord discord = new Discord((ObjectNode) JSON.readTree(Path.of("stubs", "guild.json").toFile()), tls);
        System.out.println("Discord stand-in listening: REST and CDN on 127.0.0.1:443, gateway on 127.0.0.2:443");
        return discord;
    }

    Discord(ObjectNode data, SSLContext tls) throws Exception {
        guild = data;
        guildId = data.path("id").asText();
        for (JsonNode r : (ArrayNode) data.remove("roles")) {
            ObjectNode role = ((ObjectNode) r).put("color", 0).put("hoist", false).put("managed", false).put("mentionable", false);
            roles.put(role.path("id").asText(), role);
        }
        for (JsonNode c : (ArrayNode) data.remove("channels"))
            addChannel((ObjectNode) c);
        for (JsonNode m : (ArrayNode) data.remove("members"))
            addMember((ObjectNode) m);
        botId = members.values().stream().filter(m -> m.path("user").path("bot").asBoolean())
                .findFirst().orElseThrow().path("user").path("id").asText();
        for (JsonNode m : (ArrayNode) data.remove("messages")) {
            ObjectNode body = (ObjectNode) m;
            ObjectNode msg = message(body.path("channel_id").asText(), body.path("author").asText(), body, 0);
            msg.put("id", body.path("id").asText());
            messages.get(msg.path("channel_id").asText()).add(msg);
        }
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::serve);
        https.start();
        gateway = new Gateway(this, tls);
    }

    /** Makes one certificate for the four host names with keytool when none is there, under target/stubs. */
    static SSLContext tls() throws Exception {
        Path keys = DIR.resolve("keystore.p12"), trust = DIR.resolve("truststore.p12"), cert = DIR.resolve("discord.cer");
        if (!Files.exists(keys) || !Files.exists(trust)) {
            Files.createDirectories(DIR);
            for (Path p : List.of(keys, trust, cert))
                Files.deleteIfExists(p);
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            keytool(keytool, "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg,dns:cdn.discordapp.com,dns:media.discordapp.net",
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool(keytool, "-exportcert", "-alias", "discord", "-keystore", keys.toString(), "-storepass", PASSWORD, "-file", cert.toString());
            keytool(keytool, "-importcert", "-noprompt", "-alias", "discord", "-file", cert.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + String.join(" ", command));
    }

    // ---------------------------------------------------------------- state

    synchronized String snowflake() {
        // Ids keep Discord's epoch in the top bits, but the low 22 bits are a plain counter rather
        // than Discord's worker, process and increment fields.
        lastId = Math.max(lastId + 1, (System.currentTimeMillis() - 1420070400000L) << 22);
        return Long.toString(lastId);
    }

    static String now() {
        return OffsetDateTime.now().toString();
    }

    private void addChannel(ObjectNode c) {
        c.put("guild_id", guildId).put("position", channels.size()).put("nsfw", false).put("rate_limit_per_user", 0);
        if (!c.has("parent_id"))
            c.putNull("parent_id");
        if (!c.has("permission_overwrites"))
            c.putArray("permission_overwrites");
        if (c.path("type").asInt() == 2)
            c.put("bitrate", 64000).put("user_limit", c.path("user_limit").asInt(0));
        channels.put(c.path("id").asText(), c);
        messages.put(c.path("id").asText(), new ArrayList<>());
    }

    private ObjectNode addMember(ObjectNode m) {
        ObjectNode user = (ObjectNode) m.get("user");
        user.put("discriminator", String.format("%04d", members.size() + 1)).putNull("avatar").put("bot", user.path("bot").asBoolean());
        m.put("joined_at", now()).put("deaf", false).put("mute", false).put("pending", false).putNull("nick").putNull("premium_since");
        members.put(user.path("id").asText(), m);
        return m;
    }

    /** The member of that name (or id); fails when there is none. */
    public synchronized ObjectNode member(String name) {
        for (ObjectNode m : members.values())
            if (m.path("user").path("username").asText().equals(name) || m.path("user").path("id").asText().equals(name))
                return m;
        throw new IllegalArgumentException("no member " + name);
    }

    public String id(String member) {
        return member(member).path("user").path("id").asText();
    }

    public synchronized ObjectNode channel(String id) {
        return channels.get(id);
    }

    public synchronized List<ObjectNode> channels() {
        return new ArrayList<>(channels.values());
    }

    /** The channel's messages, oldest first; ephemeral answers are not among them. */
    public synchronized List<ObjectNode> messages(String channel) {
        return new ArrayList<>(messages.getOrDefault(channel, List.of()));
    }

    /** Any message by id, ephemeral ones included, or null once it is deleted. */
    public synchronized ObjectNode message(String id) {
        if (ephemeral.containsKey(id))
            return ephemeral.get(id);
        for (List<ObjectNode> list : messages.values())
            for (ObjectNode m : list)
                if (m.path("id").asText().equals(id))
                    return m;
        return null;
    }

    /** The voice channel a member is in, or null. */
    public synchronized String voiceChannel(String member) {
        ObjectNode state = voice.get(id(member));
        return state == null ? null : state.path("channel_id").asText();
    }

    public synchronized ObjectNode voiceState(String member) {
        return voice.get(id(member));
    }

    ObjectNode user(String id) {
        return members.get(id).get("user").deepCopy();
    }

    /** The bot's own user, as READY and users/@me give it. */
    private ObjectNode self() {
        return user(botId).put("verified", true).put("mfa_enabled", false);
    }

    /** A member object without its user, as messages carry it. */
    private ObjectNode partial(String id) {
        ObjectNode m = members.get(id).deepCopy();
        m.remove("user");
        return m;
    }

    private ObjectNode withGuild(ObjectNode node) {
        return node.deepCopy().put("guild_id", guildId);
    }

    private ObjectNode message(String channel, String author, JsonNode body, int flags) {
        ObjectNode m = JSON.createObjectNode().put("id", snowflake()).put("channel_id", channel).put("guild_id", guildId).put("type", 0);
        m.set("author", user(author));
        m.set("member", partial(author));
        String content = body.path("content").asText("");
        m.put("content", content);
        ArrayNode embeds = m.putArray("embeds");
        body.path("embeds").forEach(e -> embeds.add(((ObjectNode) e.deepCopy()).put("type", "rich")));
        m.set("components", body.has("components") ? body.get("components").deepCopy() : JSON.createArrayNode());
        m.putArray("attachments");
        ArrayNode mentions = m.putArray("mentions");
        Matcher matcher = Pattern.compile("<@!?(\\d+)>").matcher(content);
        while (matcher.find())
            if (members.containsKey(matcher.group(1)))
                mentions.add(user(matcher.group(1)).set("member", partial(matcher.group(1))));
        // Role and @everyone mentions are never detected here. mention_roles stays empty and
        // mention_everyone stays false whatever the content says, unlike Discord.
        m.putArray("mention_roles");
        m.put("mention_everyone", false).put("pinned", false).put("tts", false).put("timestamp", now()).putNull("edited_timestamp").put("flags", flags);
        return m;
    }

    private void attach(ObjectNode message, JsonNode declared, Map<String, Part> files) throws Exception {
        ArrayNode attachments = message.putArray("attachments");
        for (JsonNode a : declared) {
            Part part = files.get("files[" + a.path("id").asText() + "]");
            if (part == null)
                continue;
            String id = snowflake(), name = a.path("filename").asText(part.filename);
            Path saved = DIR.resolve("files").resolve(id + "-" + name);
            Files.createDirectories(saved.getParent());
            Files.write(saved, part.data);
            String path = "attachments/" + message.path("channel_id").asText() + "/" + id + "/" + name;
            attachments.addObject().put("id", id).put("filename", name).put("size", part.data.length)
                    .put("url", "https://cdn.discordapp.com/" + path).put("proxy_url", "https://media.discordapp.net/" + path)
                    .put("path", saved.toString());
            System.out.println("  file saved: " + saved);
        }
    }

    // ---------------------------------------------------------------- members' actions

    /** The member posts a message in the channel. */
    public synchronized ObjectNode say(String member, String channel, String text) {
        ObjectNode m = message(channel(channel).path("id").asText(), id(member), JSON.createObjectNode().put("content", text), 0);
        messages.get(channel).add(m);
        gateway.dispatch("MESSAGE_CREATE", m);
        return m;
    }

    /** A new member of that name joins the guild. */
    public synchronized ObjectNode join(String name) {
        ObjectNode m = JSON.createObjectNode();
        m.putObject("user").put("id", snowflake()).put("username", name);
        m.putArray("roles");
        addMember(m);
        gateway.dispatch("GUILD_MEMBER_ADD", withGuild(m));
        return m;
    }

    public synchronized void leave(String member) {
        String id = id(member);
        if (voice.containsKey(id))
            voice(member, null);
        ObjectNode removed = members.remove(id);
        ObjectNode event = JSON.createObjectNode().put("guild_id", guildId);
        event.set("user", removed.get("user"));
        gateway.dispatch("GUILD_MEMBER_REMOVE", event);
    }

    /** The member joins, moves to or (with null) leaves a voice channel. */
    public synchronized void voice(String member, String channel) {
        String id = id(member);
        if (channel != null && channel(channel).path("type").asInt() != 2)
            throw new IllegalArgumentException(channel + " is no voice channel");
        ObjectNode state = voice.getOrDefault(id, JSON.createObjectNode().put("user_id", id).put("session_id", "session" + id)
                .put("deaf", false).put("self_mute", false).put("self_deaf", false)
                .put("suppress", false).put("self_stream", false).put("self_video", false));
        state.put("mute", members.get(id).path("mute").asBoolean());
        if (channel == null) {
            voice.remove(id);
            state.putNull("channel_id");
        } else
            voice.put(id, state.put("channel_id", channel));
        ObjectNode event = withGuild(state);
        event.set("member", members.get(id).deepCopy());
        gateway.dispatch("VOICE_STATE_UPDATE", event);
    }

    /** Runs a registered slash command; a CHANNEL option takes a channel id. */
    public synchronized Interaction slash(String member, String channel, String command, Map<String, String> options) {
        ObjectNode registered = commands.get(command);
        if (registered == null)
            throw new IllegalArgumentException("the bot registered no command " + command);
        ObjectNode data = JSON.createObjectNode().put("id", registered.path("id").asText()).put("name", command).put("type", 1).put("guild_id", guildId);
        ArrayNode given = data.putArray("options");
        ObjectNode resolved = data.putObject("resolved").putObject("channels");
        for (JsonNode declared : registered.path("options")) {
            String name = declared.path("name").asText(), value = options.get(name);
            int type = declared.path("type").asInt();
            if (value == null) {
                if (declared.path("required").asBoolean())
                    throw new IllegalArgumentException("option " + name + " is required");
                continue;
            }
            ObjectNode option = given.addObject().put("name", name).put("type", type);
            if (type == 4)
                option.put("value", Long.parseLong(value));
            else
                option.put("value", value);
            if (type == 7) {
                ObjectNode c = channel(value);
                // A resolved channel always reports the fixed permission string "8", not the
                // permissions Discord computes for the invoking member.
                resolved.putObject(value).put("id", value).put("name", c.path("name").asText()).put("type", c.path("type").asInt()).put("permissions", "8");
            }
        }
        return interact(member, channel, 2, data, null);
    }

    /** Clicks the button with that id on a message (an ephemeral one too). */
    public synchronized Interaction click(String member, String channel, String message, String button) {
        ObjectNode m = find(channel, message);
        ObjectNode b = component(m, button);
        if (b.path("type").asInt() != 2 || b.path("disabled").asBoolean())
            throw new IllegalArgumentException("button " + button + " can't be clicked");
        return interact(member, channel, 3, JSON.createObjectNode().put("custom_id", button).put("component_type", 2), m);
    }

    /** Picks a value of the select menu with that id on a message. */
    public synchronized Interaction pick(String member, String channel, String message, String menu, String value) {
        ObjectNode m = find(channel, message);
        if (component(m, menu).path("type").asInt() != 3)
            throw new IllegalArgumentException(menu + " is no select menu");
        ObjectNode data = JSON.createObjectNode().put("custom_id", menu).put("component_type", 3);
        data.putArray("values").add(value);
        return interact(member, channel, 3, data, m);
    }

    /** Submits the modal with that id that the bot last showed the member. */
    public synchronized Interaction submit(String member, String channel, String modal, Map<String, String> fields) {
        Interaction shown = null;
        for (Interaction i : interactions.values())
            for (ObjectNode a : i.answers)
                if (i.user.equals(id(member)) && a.path("modal").path("custom_id").asText().equals(modal)
                        && (shown == null || Long.parseLong(i.id) > Long.parseLong(shown.id)))
                    shown = i;
        if (shown == null)
            throw new IllegalArgumentException("the bot showed " + member + " no modal " + modal);
        ObjectNode data = JSON.createObjectNode().put("custom_id", modal);
        ArrayNode rows = data.putArray("components");
        fields.forEach((k, v) -> rows.addObject().put("type", 1).putArray("components").addObject().put("type", 4).put("custom_id", k).put("value", v));
        return interact(member, channel, 5, data, (ObjectNode) shown.payload.get("message"));
    }

    private ObjectNode find(String channel, String id) {
        ObjectNode m = "last".equals(id) ? messages.get(channel).get(messages.get(channel).size() - 1) : message(id);
        if (m == null || !m.path("channel_id").asText().equals(channel))
            throw new IllegalArgumentException("no message " + id + " in " + channel);
        return m;
    }

    private static ObjectNode component(ObjectNode message, String id) {
        for (JsonNode row : message.path("components"))
            for (JsonNode c : row.path("components"))
                if (c.path("custom_id").asText().equals(id))
                    return (ObjectNode) c;
        throw new IllegalArgumentException("no component " + id + " on message " + message.path("id").asText());
    }

    private Interaction interact(String member, String channel, int type, ObjectNode data, ObjectNode message) {
        Interaction i = new Interaction(snowflake(), id(member), channel);
        i.payload.put("id", i.id).put("application_id", botId).put("type", type).put("guild_id", guildId).put("channel_id", channel)
                .put("token", i.token).put("version", 1).put("locale", "de");
        i.payload.set("data", data);
        i.payload.set("member", members.get(i.user).deepCopy());
        if (message != null)
            i.payload.set("message", message.deepCopy());
        interactions.put(i.token, i);
        gateway.dispatch("INTERACTION_CREATE", i.payload);
        return i;
    }

    /** One interaction of a member, with the bot's answers to it. */
    public static class Interaction {
        public final String id, token, user, channel;
        final ObjectNode payload = JSON.createObjectNode();
        /** Each answer: type (4 reply, 5 deferred reply, 6 deferred update, 7 update, 9 modal), ephemeral, message or modal. */
        public final List<ObjectNode> answers = new CopyOnWriteArrayList<>();
        ObjectNode original;

        Interaction(String id, String user, String channel) {
            this.id = id;
            // The token is built from the id, where Discord issues a long opaque token that
            // expires after 15 minutes; here it never expires.
            this.token = "interaction" + id;
            this.user = user;
            this.channel = channel;
        }

        /** The bot's first answer, waited for up to 10 s, or null. */
        public ObjectNode answer() throws InterruptedException {
            for (int i = 0; i < 200 && answers.isEmpty(); i++)
                Thread.sleep(50);
            return answers.isEmpty() ? null : answers.get(0);
        }
    }

    // ---------------------------------------------------------------- gateway

    synchronized ObjectNode ready() {
        ObjectNode d = JSON.createObjectNode().put("v", 10).put("session_id", "session" + snowflake());
        d.set("user", self());
        d.putObject("application").put("id", botId).put("flags", 0);
        d.putArray("guilds").addObject().put("id", guildId).put("unavailable", true);
        d.putArray("private_channels");
        return d;
    }

    synchronized ObjectNode guildCreate() {
        ObjectNode g = guild.deepCopy().put("unavailable", false).put("afk_timeout", 300).put("member_count", members.size()).put("large", false);
        g.putArray("roles").addAll(roles.values());
        ArrayNode channelList = g.putArray("channels");
        channels.values().forEach(c -> channelList.add(c.deepCopy()));
        g.putArray("members").add(members.get(botId).deepCopy());
        g.putArray("voice_states").addAll(voice.values());
        for (String empty : List.of("threads", "emojis", "stickers", "presences", "features", "stage_instances"))
            g.putArray(empty);
        return g;
    }

    synchronized ObjectNode chunk(JsonNode request) {
        // This always sends one chunk holding every member and ignores the request's query, limit
        // and user_ids. Discord filters by these and splits large results into chunks of up to
        // 1000.
        ObjectNode d = JSON.createObjectNode().put("guild_id", guildId).put("chunk_index", 0).put("chunk_count", 1);
        d.putArray("members").addAll(members.values());
        if (request.has("nonce"))
            d.set("nonce", request.get("nonce"));
        return d;
    }

    // ---------------------------------------------------------------- REST and CDN

    private void serve(HttpExchange x) {
        try (x) {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")), path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            if (!host.startsWith("discord.com")) {
                cdn(x, path);
                return;
            }
            int status = 200;
            JsonNode answer;
            try {
                answer = rest(x.getRequestMethod(), path.substring(API.length()), query(x.getRequestURI().getRawQuery()),
                        x.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (Fail f) {
                status = f.status;
                answer = JSON.createObjectNode().put("code", f.code).put("message", f.getMessage());
                System.out.println("  -> " + f.status + " " + f.getMessage());
            }
            if (answer == null) {
                x.sendResponseHeaders(204, -1);
                return;
            }
            byte[] out = JSON.writeValueAsBytes(answer);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(status, out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every CDN path, avatars and saved attachments alike, gets a freshly drawn black PNG rather
     * than the stored file: 1920x1080 under /attachments/, 256x256 elsewhere. No path ever gives a
     * 404.
     */
    private void cdn(HttpExchange x, String path) throws Exception {
        boolean large = path.startsWith("/attachments/");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(large ? 1920 : 256, large ? 1080 : 256, BufferedImage.TYPE_INT_RGB), "png", out);
        byte[] png = out.toByteArray();
        System.out.println("[cdn] GET " + path);
        x.getResponseHeaders().set("Content-Type", "image/png");
        x.sendResponseHeaders(200, png.length);
        x.getResponseBody().write(png);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&"))
                q.put(pair.split("=")[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
        return q;
    }

    static class Fail extends Exception {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    record Part(String filename, byte[] data) {
    }

    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2, next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find())
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, Arrays.copyOfRange(body, headEnd + 4, next - 2)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    synchronized JsonNode rest(String method, String route, Map<String, String> query, String type, byte[] raw) throws Exception {
        Map<String, Part> files = new HashMap<>();
        JsonNode body;
        if (type != null && type.startsWith("multipart/form-data")) {
            files = multipart(raw, type.substring(type.indexOf("boundary=") + 9));
            body = JSON.readTree(files.get("payload_json").data);
        } else
            body = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
        String summary = body.toString();
        System.out.println("[rest] " + method + " " + route + " " + (summary.length() > 160 ? summary.substring(0, 160) + "…" : summary)
                + (files.size() > 1 ? " +" + (files.size() - 1) + " file(s)" : ""));
        String[] p = route.split("/");
        String call = method + " " + route.replaceAll("(?<=^|/)\\d+(?=/|$)", "#");
        if (call.matches("POST interactions/#/[^/]+/callback"))
            return callback(interactions.get(p[2]), body, files);
        // Only deleting @original is routed. Editing it with PATCH, or sending followups through
        // the webhook, falls to the 404 default unlike Discord, so a deferred reply (type 5) can't
        // be completed afterwards.
        if (call.matches("DELETE webhooks/#/[^/]+/messages/@original"))
            return deleteOriginal(interactions.get(p[2]));
        switch (call) {
            case "GET users/@me":
                return self();
            case "POST applications/#/guilds/#/commands": {
                ObjectNode command = body.deepCopy();
                ObjectNode old = commands.get(command.path("name").asText());
                command.put("id", old != null ? old.path("id").asText() : snowflake()).put("application_id", botId)
                        .put("guild_id", guildId).put("version", snowflake()).put("type", command.path("type").asInt(1));
                commands.put(command.path("name").asText(), command);
                return command;
            }
            case "POST channels/#/messages": {
                ObjectNode m = message(channelOf(p[1]), botId, body, 0);
                attach(m, body.path("attachments"), files);
                messages.get(p[1]).add(m);
                gateway.dispatch("MESSAGE_CREATE", m);
                return m;
            }
            case "GET channels/#/messages": {
                List<ObjectNode> list = messages.get(channelOf(p[1]));
                ArrayNode out = JSON.createArrayNode();
                // Only before and limit are read; after and around are ignored. The limit is not
                // capped at 100, where Discord caps it.
                long before = Long.parseLong(query.getOrDefault("before", String.valueOf(Long.MAX_VALUE)));
                int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
                for (int i = list.size() - 1; i >= 0 && out.size() < limit; i--)
                    if (Long.parseLong(list.get(i).path("id").asText()) < before)
                        out.add(list.get(i));
                return out;
            }
            case "PATCH channels/#/messages/#": {
                ObjectNode m = messageOf(p[1], p[3]);
                if (!m.path("author").path("id").asText().equals(botId))
                    throw new Fail(403, 50005, "Cannot edit a message authored by another user");
                // Only content, embeds and components change; attachments and flags in the body
                // are ignored.
                edit(m, body);
                return m;
            }
            case "DELETE channels/#/messages/#": {
                // Any message in the channel can be deleted, the bot's own or a member's, without
                // the Manage Messages permission Discord requires for other users' messages.
                messageOf(p[1], p[3]);
                messages.get(p[1]).removeIf(m -> m.path("id").asText().equals(p[3]));
                gateway.dispatch("MESSAGE_DELETE", JSON.createObjectNode().put("id", p[3]).put("channel_id", p[1]).put("guild_id", guildId));
                return null;
            }
            case "POST channels/#/messages/bulk-delete": {
                List<String> ids = new ArrayList<>();
                body.path("messages").forEach(id -> ids.add(id.asText()));
                // Unlike Discord, messages older than two weeks are not rejected. Ids that aren't
                // in the channel are skipped silently, yet they are still listed in the dispatched
                // event.
                if (ids.size() < 2 || ids.size() > 100)
                    throw new Fail(400, 50016, "You must provide between 2 and 100 messages to delete");
                messages.get(channelOf(p[1])).removeIf(m -> ids.contains(m.path("id").asText()));
                ObjectNode event = JSON.createObjectNode().put("channel_id", p[1]).put("guild_id", guildId);
                ids.forEach(event.putArray("ids")::add);
                gateway.dispatch("MESSAGE_DELETE_BULK", event);
                return null;
            }
            case "PUT guilds/#/members/#/roles/#", "DELETE guilds/#/members/#/roles/#": {
                ObjectNode m = memberOf(p[3]);
                if (!roles.containsKey(p[5]))
                    throw new Fail(404, 10011, "Unknown Role");
                ArrayNode held = (ArrayNode) m.get("roles");
                for (int i = held.size() - 1; i >= 0; i--)
                    if (held.get(i).asText().equals(p[5]))
                        held.remove(i);
                if (method.equals("PUT"))
                    held.add(p[5]);
                gateway.dispatch("GUILD_MEMBER_UPDATE", withGuild(m));
                return null;
            }
            case "PATCH guilds/#/members/#": {
                ObjectNode m = memberOf(p[3]);
                String name = m.path("user").path("username").asText();
                // Only mute and channel_id take effect here. nick, roles, deaf and timeouts in the
                // body are ignored, though Discord applies them.
                if ((body.has("channel_id") || body.has("mute")) && !voice.containsKey(p[3]))
                    throw new Fail(400, 40032, "Target user is not connected to voice");
                if (body.has("mute")) {
                    m.put("mute", body.path("mute").asBoolean());
                    voice(name, voice.get(p[3]).path("channel_id").asText());
                }
                if (body.has("channel_id"))
                    voice(name, body.get("channel_id").isNull() ? null : channelOf(body.path("channel_id").asText()));
                return m;
            }
            case "POST guilds/#/channels": {
                // Only type, name, parent_id, permission_overwrites and user_limit are taken from
                // the body. topic, bitrate and position are ignored, and the new channel always
                // goes last.
                ObjectNode c = JSON.createObjectNode().put("id", snowflake()).put("type", body.path("type").asInt(0)).put("name", body.path("name").asText());
                if (body.hasNonNull("parent_id"))
                    c.put("parent_id", channelOf(body.path("parent_id").asText()));
                c.set("permission_overwrites", overwrites(body.path("permission_overwrites")));
                if (body.has("user_limit"))
                    c.put("user_limit", body.path("user_limit").asInt());
                addChannel(c);
                gateway.dispatch("CHANNEL_CREATE", c);
                return c;
            }
            case "PATCH channels/#": {
                ObjectNode c = channel(channelOf(p[1]));
                // Keys are copied as given, without Discord's validation. A new position does not
                // shift the other channels as Discord's reordering would.
                for (String key : List.of("name", "user_limit", "parent_id", "position", "topic", "nsfw", "bitrate"))
                    if (body.has(key))
                        c.set(key, body.get(key));
                if (body.has("permission_overwrites"))
                    c.set("permission_overwrites", overwrites(body.get("permission_overwrites")));
                gateway.dispatch("CHANNEL_UPDATE", c);
                return c;
            }
            case "DELETE channels/#": {
                ObjectNode c = channel(channelOf(p[1]));
                for (ObjectNode state : new ArrayList<>(voice.values()))
                    if (state.path("channel_id").asText().equals(p[1]))
                        voice(state.path("user_id").asText(), null);
                channels.remove(p[1]);
                messages.remove(p[1]);
                gateway.dispatch("CHANNEL_DELETE", c);
                return c;
            }
            case "PUT channels/#/permissions/#": {
                ObjectNode c = channel(channelOf(p[1]));
                ArrayNode list = (ArrayNode) c.get("permission_overwrites");
                for (int i = list.size() - 1; i >= 0; i--)
                    if (list.get(i).path("id").asText().equals(p[3]))
                        list.remove(i);
                list.add(overwrite(p[3], body));
                gateway.dispatch("CHANNEL_UPDATE", c);
                return null;
            }
            default:
                throw new Fail(404, 0, "404: Not Found (" + method + " " + route + ")");
        }
    }

    private JsonNode deleteOriginal(Interaction i) throws Fail {
        if (i == null || i.original == null)
            throw new Fail(404, 10008, "Unknown Message");
        if (ephemeral.remove(i.original.path("id").asText()) == null && messages.get(i.channel).remove(i.original))
            gateway.dispatch("MESSAGE_DELETE", JSON.createObjectNode().put("id", i.original.path("id").asText()).put("channel_id", i.channel).put("guild_id", guildId));
        System.out.println("[answer] deleted the answer to " + user(i.user).path("username").asText());
        return null;
    }

    private ObjectNode messageOf(String channel, String id) throws Fail {
        ObjectNode m = message(id);
        if (m == null || !m.path("channel_id").asText().equals(channelOf(channel)))
            throw new Fail(404, 10008, "Unknown Message");
        return m;
    }

    private String channelOf(String id) throws Fail {
        if (!channels.containsKey(id))
            throw new Fail(404, 10003, "Unknown Channel");
        return id;
    }

    private ObjectNode memberOf(String id) throws Fail {
        if (!members.containsKey(id))
            throw new Fail(404, 10007, "Unknown Member");
        return members.get(id);
    }

    private static ArrayNode overwrites(JsonNode given) {
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode o : given)
            list.add(overwrite(o.path("id").asText(), o));
        return list;
    }

    /** A permission overwrite as Discord returns it, allow and deny as strings. */
    private static ObjectNode overwrite(String id, JsonNode given) {
        return JSON.createObjectNode().put("id", id).put("type", given.path("type").asInt())
                .put("allow", given.path("allow").asText("0")).put("deny", given.path("deny").asText("0"));
    }

    private void edit(ObjectNode m, JsonNode body) {
        ObjectNode changed = message(m.path("channel_id").asText(), botId, body, 0);
        for (String key : List.of("content", "embeds", "components"))
            if (body.has(key))
                m.set(key, changed.get(key));
        m.put("edited_timestamp", now());
        if (!ephemeral.containsKey(m.path("id").asText()))
            gateway.dispatch("MESSAGE_UPDATE", m);
    }

    private JsonNode callback(Interaction i, JsonNode body, Map<String, Part> files) throws Exception {
        if (i == null)
            throw new Fail(404, 10062, "Unknown interaction");
        if (!i.answers.isEmpty())
            throw new Fail(400, 40060, "Interaction has already been acknowledged.");
        int type = body.path("type").asInt();
        JsonNode data = body.path("data");
        ObjectNode answer = JSON.createObjectNode().put("type", type);
        String to = user(i.user).path("username").asText();
        if (type == 4) {
            boolean hidden = (data.path("flags").asInt() & 64) != 0;
            i.original = message(i.channel, botId, data, hidden ? 64 : 0);
            attach(i.original, data.path("attachments"), files);
            answer.put("ephemeral", hidden).set("message", i.original);
            if (hidden)
                ephemeral.put(i.original.path("id").asText(), i.original);
            else {
                messages.get(i.channel).add(i.original);
                gateway.dispatch("MESSAGE_CREATE", i.original);
            }
            System.out.println("[answer] to " + to + (hidden ? ": ephemeral reply " : ": reply ") + summary(i.original));
        } else if (type == 7) {
            ObjectNode m = message(i.payload.path("message").path("id").asText());
            edit(m, data);
            answer.set("message", m);
            System.out.println("[answer] to " + to + ": message updated " + summary(m));
        } else if (type == 9) {
            answer.set("modal", data);
            System.out.println("[answer] to " + to + ": modal " + data.path("custom_id").asText() + " " + data.path("components").findValuesAsText("custom_id"));
        } else
            System.out.println("[answer] to " + to + ": acknowledged (type " + type + ")");
        i.answers.add(answer);
        return null;
    }

    private static String summary(ObjectNode m) {
        return m.path("id").asText() + " \"" + m.path("content").asText() + "\" embeds " + m.path("embeds").findValuesAsText("title")
                + " files " + m.path("attachments").findValuesAsText("filename");
    }

    // ---------------------------------------------------------------- console

    /** What a member sees of a message: author, content, embeds, components and attachments. */
    public synchronized ObjectNode show(ObjectNode m) {
        ObjectNode s = JSON.createObjectNode().put("id", m.path("id").asText()).put("author", m.path("author").path("username").asText())
                .put("content", m.path("content").asText());
        if ((m.path("flags").asInt() & 64) != 0)
            s.put("ephemeral", true);
        ArrayNode embeds = s.putArray("embeds");
        for (JsonNode e : m.path("embeds")) {
            ObjectNode o = embeds.addObject().put("title", e.path("title").asText(null)).put("description", e.path("description").asText(null))
                    .put("image", e.path("image").path("url").asText(null)).put("thumbnail", e.path("thumbnail").path("url").asText(null));
            ArrayNode fields = o.putArray("fields");
            e.path("fields").forEach(f -> fields.add(f.path("name").asText() + ": " + f.path("value").asText()));
        }
        ArrayNode components = s.putArray("components");
        for (JsonNode row : m.path("components"))
            for (JsonNode c : row.path("components")) {
                ObjectNode o = components.addObject().put("type", c.path("type").asInt() == 2 ? "button" : "menu")
                        .put("id", c.path("custom_id").asText(c.path("url").asText())).put("label", c.path("label").asText(null))
                        .put("disabled", c.path("disabled").asBoolean());
                c.path("options").forEach(option -> o.withArray("values").add(option.path("value").asText()));
            }
        ArrayNode attachments = s.putArray("attachments");
        m.path("attachments").forEach(a -> attachments.add(a.path("filename").asText() + " saved at " + a.path("path").asText()));
        return s;
    }

    public static void main(String[] args) throws Exception {
        Discord d = start();
        System.out.println("Commands: say <member> <channel> <text…> | slash <member> <channel> <command> [option=value …] | "
                + "click <member> <channel> <message|last> <button> | pick <member> <channel> <message|last> <menu> <value> | "
                + "submit <member> <channel> <modal> <field>=<value> … | join <name> | leave <member> | voice <member> <channel|none> | "
                + "show <channel> | member <member> | channels");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                Map<String, String> pairs = new LinkedHashMap<>();
                for (int i = 4; i < w.length; i++)
                    if (w[i].contains("="))
                        pairs.put(w[i].split("=", 2)[0], w[i].split("=", 2)[1]);
                switch (w[0]) {
                    case "say" -> d.say(w[1], w[2], line.trim().split("\\s+", 4)[3]);
                    case "slash" -> d.slash(w[1], w[2], w[3], pairs);
                    case "click" -> d.click(w[1], w[2], w[3], w[4]);
                    case "pick" -> d.pick(w[1], w[2], w[3], w[4], w[5]);
                    case "submit" -> d.submit(w[1], w[2], w[3], pairs);
                    case "join" -> d.join(w[1]);
                    case "leave" -> d.leave(w[1]);
                    case "voice" -> d.voice(w[1], w[2].equals("none") ? null : w[2]);
                    case "show" -> {
                        for (ObjectNode m : d.messages(w[1]))
                            System.out.println(d.show(m));
                    }
                    case "member" -> {
                        ObjectNode m = d.member(w[1]).deepCopy();
                        m.put("voice_channel", d.voiceChannel(w[1]));
                        System.out.println(m);
                    }
                    case "channels" -> d.channels().forEach(c -> System.out.println(JSON.createObjectNode().put("id", c.path("id").asText())
                            .put("type", c.path("type").asInt()).put("name", c.path("name").asText()).put("parent", c.path("parent_id").asText(null))
                            .put("user_limit", c.path("user_limit").asInt()).set("overwrites", c.path("permission_overwrites"))));
                    default -> System.out.println("unknown command " + w[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
