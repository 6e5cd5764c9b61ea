/*
 * Checks the support tickets. A moderator's !setupticket posts a menu panel, and picking a kind
 * opens a private ticket channel with an info embed and a log entry. Only moderators can claim a
 * ticket, and only once, and closing deletes the channel after five seconds.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import discord.Discord.Interaction;

import org.junit.jupiter.api.Test;

class TicketTest extends BotTest {
    static final String PANEL_CHANNEL = "966268450689396802", LOG = "994975793065234443";

    /** Posts the panel, picks the kind and returns the new ticket channel's id. */
    static String openTicket(String member, String kind) throws InterruptedException {
        // The panel is posted in its own channel, not where the command was typed; its menu offers
        // the three kinds in this order.
        ObjectNode panel = posted(PANEL_CHANNEL, discord.say("mod", GENERAL, "!setupticket"));
        assertEquals(List.of("ticket", "melden", "clanbewerbung"), panel.path("components").findValuesAsText("value"));
        ObjectNode answer = answer(discord.pick(member, PANEL_CHANNEL, panel.path("id").asText(), "ticket", kind)).path("message").deepCopy();
        assertTrue(answer.path("content").asText().startsWith("Dir wurde ein Ticket erstellt"));
        // The reply's first component is a link to the ticket channel; stripping everything up to
        // the last slash leaves the channel id.
        return components(answer).get(0).replaceAll(".*/", "");
    }

    @Test
    void clanApplicationOpensAPrivateTicket() throws InterruptedException {
        ObjectNode log = discord.say("user", LOG, "vorher");
        String ticket = openTicket("user", "clanbewerbung");
        JsonNode channel = discord.channel(ticket);
        // The name is the member's name followed by two spaces and Ticket.
        assertEquals("users  Ticket", channel.path("name").asText());
        assertEquals("966268450689396801", channel.path("parent_id").asText());
        // Three overwrites: the opener and one fixed role get the bit that the everyone role is
        // denied.
        assertEquals(3, channel.path("permission_overwrites").size());
        assertEquals("1024/0", overwrite(ticket, discord.id("user")));
        assertEquals("0/1024", overwrite(ticket, discord.guildId));
        assertEquals("1024/0", overwrite(ticket, "966268450215456848"));
        ObjectNode embed = first(ticket);
        // An unclaimed ticket names Niemand as supporter.
        assertTrue(text(embed).contains("|Thema=Clan Bewerbung|Ersteller=<@" + discord.id("user") + ">|Supporter=Niemand"));
        assertEquals(List.of("closeticket", "claimticket"), components(embed));
        assertTrue(text(posted(LOG, log)).startsWith("|Clan Bewerbung|<@&966268449955401761>|Person=<@" + discord.id("user") + ">"));
    }

    @Test
    void onlyModeratorsClaimAndOnlyOnce() throws InterruptedException {
        String ticket = openTicket("user2", "ticket");
        String embed = first(ticket).path("id").asText();
        // A member without moderator rights gets a refusal instead of a claim.
        assertEquals("Du hast keine Berechtigung, das zu benutzen", answer(discord.click("user2", ticket, embed, "claimticket")).path("message").path("content").asText());
        // two moderators click claim before the message changes: the second one gets the error
        Interaction first = discord.click("mod", ticket, embed, "claimticket"), second = discord.click("admin", ticket, embed, "claimticket");
        // The first claim's reply carries the changed ticket message: the supporter field names
        // the moderator and the claim button is disabled.
        ObjectNode claim = answer(first);
        assertEquals(7, claim.path("type").asInt());
        assertTrue(text(claim.path("message")).endsWith("|Supporter=<@" + discord.id("mod") + ">"));
        assertEquals(List.of("closeticket", "claimticket:disabled"), components(claim.path("message")));
        // The later click is refused with this text.
        assertEquals("Keine verbindung zum server", answer(second).path("message").path("content").asText());
    }

    @Test
    void closeDeletesTheTicketAfterFiveSeconds() throws InterruptedException {
        String ticket = openTicket("user", "melden");
        String embed = first(ticket).path("id").asText();
        long start = System.currentTimeMillis();
        answer(discord.click("mod", ticket, embed, "closeticket"));
        // The channel must still exist at 4 s and be gone at least 5 s after the close click.
        Thread.sleep(4000);
        assertNotNull(discord.channel(ticket));
        until(() -> discord.channel(ticket) == null);
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertNull(discord.channel(ticket));
    }
}
