/*
 * Checks the age, gender and region menus on the role message. A pick answers privately, names the
 * new role and adds it, and a later pick in the same menu swaps the old role out. A value the bot
 * does not know is ignored without an answer.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import discord.Discord.Interaction;

import org.junit.jupiter.api.Test;

class RoleMenuTest extends BotTest {
    static final String AGE_18_20 = "984895977167142952", OVER_30 = "984896542886490133", FEMALE = "993223564922732584",
            BADEN_WUERTTEMBERG = "992504794851840100", BAYERN = "992504900514762812";

    /**
     * Picks from the role menu message in the role channel and returns the bot's reply, failing if
     * none comes.
     */
    static ObjectNode pick(String member, String menu, String value) throws InterruptedException {
        return answer(discord.pick(member, ROLE_CHANNEL, ROLE_MENU, menu, value));
    }

    @Test
    void ageMenuGivesTheAgeRole() throws InterruptedException {
        ObjectNode answer = pick("user", "age", "18-20");
        assertTrue(answer.path("ephemeral").asBoolean());
        // The reply has no content, only an embed whose one field mentions the role.
        assertEquals("|Rollen wurden geupdated!||Neues Alter:=<@&" + AGE_18_20 + ">", text(answer.path("message")));
        until(() -> roles("user").contains(AGE_18_20));
    }

    @Test
    void genderMenuGivesTheGenderRole() throws InterruptedException {
        assertTrue(text(pick("user2", "gender", "female").path("message")).contains("<@&" + FEMALE + ">"));
        until(() -> roles("user2").contains(FEMALE));
    }

    @Test
    void regionMenuGivesTheRegionRole() throws InterruptedException {
        assertTrue(text(pick("admin", "region", "badenwürttemberg").path("message")).contains("<@&" + BADEN_WUERTTEMBERG + ">"));
        until(() -> roles("admin").contains(BADEN_WUERTTEMBERG));
    }

    @Test
    void secondPickReplacesTheFirst() throws InterruptedException {
        pick("mod", "age", "18-20");
        until(() -> roles("mod").contains(AGE_18_20));
        // The second age pick must both add the over-30 role and remove the 18-20 role, so a
        // member holds only one age role.
        pick("mod", "age", "over30");
        until(() -> roles("mod").contains(OVER_30) && !roles("mod").contains(AGE_18_20));
    }

    @Test
    void valueNotInTheMapChangesNothing() throws InterruptedException {
        // A member that joins here starts with no roles, so the counts below are not affected by
        // other tests.
        discord.join("neu");
        pick("neu", "region", "bayern");
        until(() -> roles("neu").contains(BAYERN));
        Interaction unknown = discord.pick("neu", ROLE_CHANNEL, ROLE_MENU, "region", "bayer");
        // the bot handles events in order, so this answer comes after the unknown value was handled
        pick("neu", "gender", "divers");
        // Two roles means Bayern plus the divers gender role, so the unknown value added or
        // removed nothing.
        until(() -> roles("neu").size() == 2);
        // No reply at all was sent for the unknown value.
        assertEquals(List.of(), unknown.answers);
        assertTrue(roles("neu").contains(BAYERN));
    }
}
