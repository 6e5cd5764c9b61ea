/*
 * Checks message deletion. The autoclear channel empties itself about thirty seconds after a post,
 * and /clear removes the newest messages for an administrator and reports how many. Requests over
 * the limit, or from a non-administrator, remove nothing.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClearTest extends BotTest {
    /**
     * Runs /clear in GENERAL as the given member and returns the text of the bot's reply; answer
     * fails the test if no reply arrives.
     */
    static String clear(String member, String count) throws InterruptedException {
        return answer(discord.slash(member, GENERAL, "clear", map("messages", count))).path("message").path("content").asText();
    }

    @Test
    void autoclearDeletesEveryMessageAfterThirtySeconds() throws InterruptedException {
        long start = System.currentTimeMillis();
        ObjectNode message = discord.say("user", "966268450689396799", "hallo");
        // The message must still exist at 25 s, and awaitDeleted allows 15 s more, so deletion is
        // expected between 25 and 40 s. The last check raises the lower bound to 30 s.
        Thread.sleep(25_000);
        assertNotNull(discord.message(message.path("id").asText()));
        awaitDeleted(message.path("id").asText(), 15);
        assertEquals(List.of(), discord.messages("966268450689396799"));
        assertTrue(System.currentTimeMillis() - start >= 30_000);
    }

    @Test
    void clearDeletesTheLastMessages() throws InterruptedException {
        discord.say("user", GENERAL, "eins");
        discord.say("user", GENERAL, "zwei");
        discord.say("user", GENERAL, "drei");
        List<ObjectNode> before = discord.messages(GENERAL);
        assertEquals("2 messages have been deleted!!", clear("admin", "2"));
        // With eins, zwei and drei posted last, clearing 2 must leave the list ending at eins, and
        // clearing 1 then removes eins as well. until fails the test if the list never matches.
        until(() -> discord.messages(GENERAL).equals(before.subList(0, before.size() - 2)));
        assertEquals("1 messages have been deleted!!", clear("admin", "1"));
        until(() -> discord.messages(GENERAL).equals(before.subList(0, before.size() - 3)));
    }

    @Test
    void clearRefusesOverAHundredAndNonAdministrators() throws InterruptedException {
        for (int i = 0; i < 3; i++)
            discord.say("user", GENERAL, "nachricht " + i);
        // The count is taken before both refused calls, so an equal count afterwards shows that
        // neither call deleted anything. The mod member counts as not an administrator here.
        int count = discord.messages(GENERAL).size();
        assertEquals("You may only delete 100 messages!", clear("admin", "150"));
        assertEquals("You don't have perms for that", clear("mod", "2"));
        assertEquals(count, discord.messages(GENERAL).size());
    }
}
