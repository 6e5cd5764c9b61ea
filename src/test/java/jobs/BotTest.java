package jobs;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import Main.Main;
import discord.Discord;
import discord.Discord.Interaction;

import org.junit.jupiter.api.BeforeAll;

/** Starts the Discord stand-in and the bot through its real start; each test class runs in a JVM of its own. */
abstract class BotTest {
    static final String GENERAL = "1100000000000000101", ROLE_CHANNEL = "1100000000000000102", ROLE_MENU = "1100000000000000301";
    static Discord discord;

    @BeforeAll
    static void startBot() throws Exception {
        discord = Discord.start();
        Main.main(new String[0]);
        // Startup counts as done only when exactly three commands are registered and channel
        // 1100000000000000201 is absent, so the tests start after the bot's ready work has run.
        until(() -> discord.commands.size() == 3 && discord.channel("1100000000000000201") == null);
    }

    /** Waits up to 15 s for a value that is neither null nor false. */
    static <T> T until(Supplier<T> condition) throws InterruptedException {
        // The condition is checked before each sleep, so 300 rounds of 50 ms cap the wait at 15 s,
        // and a condition that is already met returns at once.
        for (int i = 0; i < 300; i++) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        // fail always throws. The return only satisfies the generic return type.
        return fail("timed out");
    }

    /** The first message the bot posts in the channel after the given one. */
    static ObjectNode posted(String channel, JsonNode after) throws InterruptedException {
        // Snowflake ids grow over time, so a larger id means a later message. They are parsed as
        // long because values like 1100000000000000101 exceed the int maximum of 2147483647.
        long since = Long.parseLong(after.path("id").asText());
        return until(() -> discord.messages(channel).stream()
                .filter(m -> m.path("author").path("id").asText().equals(discord.botId) && Long.parseLong(m.path("id").asText()) > since)
                .findFirst().orElse(null));
    }

    /** The first message in a channel, waited for. */
    static ObjectNode first(String channel) throws InterruptedException {
        return until(() -> discord.messages(channel).isEmpty() ? null : discord.messages(channel).get(0));
    }

    /** Waits up to the given seconds for a message to be deleted. */
    static void awaitDeleted(String id, int seconds) throws InterruptedException {
        // This waits seconds × 4 rounds of 250 ms. On timeout it returns without failing, so the
        // caller must check the message itself.
        for (int i = 0; i < seconds * 4 && discord.message(id) != null; i++)
            Thread.sleep(250);
    }

    static ObjectNode answer(Interaction interaction) throws InterruptedException {
        ObjectNode answer = interaction.answer();
        return answer != null ? answer : fail("no answer");
    }

    /** Titles, descriptions and fields of a message's embeds, and its content, as one text. */
    static String text(JsonNode message) {
        StringBuilder text = new StringBuilder(message.path("content").asText());
        for (JsonNode e : message.path("embeds")) {
            text.append('|').append(e.path("title").asText()).append('|').append(e.path("description").asText());
            e.path("fields").forEach(f -> text.append('|').append(f.path("name").asText()).append('=').append(f.path("value").asText()));
        }
        return text.toString();
    }

    static List<String> roles(String member) {
        List<String> roles = new ArrayList<>();
        discord.member(member).path("roles").forEach(r -> roles.add(r.asText()));
        return roles;
    }

    /** Custom ids (or link urls) of a message's components, with ":disabled" on disabled ones. */
    static List<String> components(JsonNode message) {
        List<String> ids = new ArrayList<>();
        for (JsonNode row : message.path("components"))
            for (JsonNode c : row.path("components"))
                ids.add(c.path("custom_id").asText(c.path("url").asText()) + (c.path("disabled").asBoolean() ? ":disabled" : ""));
        return ids;
    }

    /** "allow/deny" of a channel's permission overwrite for a role or member id, or null. */
    static String overwrite(String channel, String id) {
        for (JsonNode o : discord.channel(channel).path("permission_overwrites"))
            if (o.path("id").asText().equals(id))
                return o.path("allow").asText() + "/" + o.path("deny").asText();
        return null;
    }

    static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // An odd number of arguments throws ArrayIndexOutOfBoundsException at the last key.
        // LinkedHashMap keeps the pairs in the order given.
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
