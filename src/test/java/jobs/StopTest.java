package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import discord.Discord;

import org.junit.jupiter.api.Test;

/** "!stop" ends the process, so the bot runs in a child JVM here, started as its users start it. */
class StopTest {
    @Test
    void stopEndsTheBotOnlyForAdministrators() throws Exception {
        Discord discord = Discord.start();
        // BotTest's helpers read this static field, and this class does not extend BotTest.
        BotTest.discord = discord;
        // The child JVM gets this classpath plus the same hosts-file and trust-store settings, so
        // it connects the way this JVM does.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        for (String setting : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"))
            command.add("-D" + setting + "=" + System.getProperty(setting));
        command.add("Main.Main");
        Process bot = new ProcessBuilder(command).inheritIO().start();
        try {
            // Three registered commands show the bot has started.
            BotTest.until(() -> discord.commands.size() == 3);
            discord.say("user", BotTest.GENERAL, "!stop");
            // answered after "!stop" was handled: the bot is still running
            BotTest.posted(BotTest.GENERAL, discord.say("user", BotTest.GENERAL, "!e"));
            assertTrue(bot.isAlive());
            discord.say("admin", BotTest.GENERAL, "!stop");
            // Only an administrator's "!stop" ends the process, with exit code 1, within 30
            // seconds.
            assertTrue(bot.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, bot.exitValue());
        } finally {
            // Kills the bot if a check failed while it was still running.
            bot.destroyForcibly();
        }
    }
}
