/*
 * Checks the information features: the /serverinformationen panel and its member count, and the
 * !commands menu, whose category answers delete themselves after different delays. It also checks
 * !info with and without a mention, and the !e qualifications text. Each test triggers the bot
 * through the Discord started in BotTest and reads back what it posted.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import discord.Discord.Interaction;

import org.junit.jupiter.api.Test;

class InfoTest extends BotTest {
    @Test
    void serverInformationShowsTheMemberCount() throws InterruptedException {
        ObjectNode before = discord.say("user", GENERAL, "hallo");
        Interaction command = discord.slash("user", GENERAL, "serverinformationen", map());
        ObjectNode panel = posted(GENERAL, before);
        // The slash command's reply is the panel itself, so its message id must match the message
        // posted after the marker.
        assertEquals(panel.path("id"), answer(command).path("message").path("id"));
        assertTrue(text(panel).contains("Serverinformationen"));
        // Another member picking from the panel gets a private reply; 5 is the member count the
        // test server starts with.
        ObjectNode answer = answer(discord.pick("user2", GENERAL, panel.path("id").asText(), "sendServerinformations", "kk"));
        assertTrue(answer.path("ephemeral").asBoolean());
        assertTrue(text(answer.path("message")).endsWith("Aktuelle **Memberanzahl**: 5"));
    }

    @Test
    void commandOverviewAnswersAndDeletesTheAnswers() throws InterruptedException {
        ObjectNode panel = posted(GENERAL, discord.say("user", GENERAL, "!commands"));
        assertEquals(3, panel.path("embeds").size());
        assertEquals(List.of("menu"), components(panel));
        // Timing starts before the picks, so the deletion delays below are measured from the
        // request rather than from the answer.
        long start = System.currentTimeMillis();
        Interaction musik = discord.pick("user", GENERAL, panel.path("id").asText(), "menu", "musik");
        Interaction sonstige = discord.pick("user2", GENERAL, panel.path("id").asText(), "menu", "sonstige");
        assertTrue(text(answer(musik).path("message")).contains("**Musik Befehle**"));
        assertTrue(text(answer(sonstige).path("message")).contains("Sonstiges"));
        assertTrue(answer(musik).path("ephemeral").asBoolean());
        // Picking from the menu also edits the panel message, which shows as its edit timestamp.
        until(() -> discord.message(panel.path("id").asText()).hasNonNull("edited_timestamp"));
        String sonstigeId = sonstige.answers.get(0).path("message").path("id").asText(), musikId = musik.answers.get(0).path("message").path("id").asText();
        awaitDeleted(sonstigeId, 15);
        assertNull(discord.message(sonstigeId));
        long sonstigeGone = System.currentTimeMillis() - start;
        // The Sonstiges answer must vanish 10 to 14 s after the picks while the Musik answer still
        // exists. The Musik answer is gone only by 30 s, so the two categories use different
        // delays.
        assertTrue(sonstigeGone >= 10_000 && sonstigeGone < 14_000, "after " + sonstigeGone + " ms");
        assertNotNull(discord.message(musikId));
        awaitDeleted(musikId, 30);
        assertNull(discord.message(musikId));
        assertTrue(System.currentTimeMillis() - start >= 30_000);
    }

    @Test
    void userInfoNamesEveryRole() throws InterruptedException {
        // Gives the member an age role and a gender role through the role menu first, so the info
        // embed has exactly two roles to list.
        answer(discord.pick("user", ROLE_CHANNEL, ROLE_MENU, "age", "21-25"));
        answer(discord.pick("user", ROLE_CHANNEL, ROLE_MENU, "gender", "male"));
        until(() -> roles("user").size() == 2);
        ObjectNode trigger = discord.say("admin", GENERAL, "!info <@" + discord.id("user") + ">");
        String info = text(posted(GENERAL, trigger));
        assertTrue(info.contains("|Userinfo von user||User-Name=user|Nutzer-ID=" + discord.id("user") + "|Boost Status=false|"), info);
        // Each role becomes its own "Rollen :" field, age before gender, followed by the account
        // creation field.
        assertTrue(info.contains("|Rollen :=21-25|Rollen :=Männlich|Account Erstellt="), info);
        // The bot also deletes the !info message that triggered it.
        until(() -> discord.message(trigger.path("id").asText()) == null);
    }

    @Test
    void userInfoWithoutMentionShowsTheUsage() throws InterruptedException {
        ObjectNode trigger = discord.say("admin", GENERAL, "!info");
        // Without a mention the answer is only the usage embed; the trailing space is part of its
        // description.
        assertEquals("|Usage:|!info @(Member) ", text(posted(GENERAL, trigger)));
        until(() -> discord.message(trigger.path("id").asText()) == null);
    }

    @Test
    void qualificationsAreShown() throws InterruptedException {
        assertTrue(text(posted(GENERAL, discord.say("user", GENERAL, "!e"))).startsWith("|**Qualifications für den Icons Clan**|"));
    }
}
