/*
 * Checks the tournament flow in a fixed order, since the bot keeps one tournament and its entries
 * in memory. /createtourney rejects a non-text channel, then creates a tournament whose panel lets
 * members sign up through a name modal, view info, download player lists and sign off. Full and
 * duplicate sign-ups are refused, a new tournament starts empty, and only an administrator's !ct
 * removes tournaments, after which the panel buttons report error 404.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import discord.Discord.Interaction;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Ordered: the bot keeps one tournament and its entries in memory across these tests. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TournamentTest extends BotTest {
    /**
     * Registrations and log lines go to these channels; REGISTER is the same channel the ticket
     * panel uses.
     */
    static final String REGISTER = "966268450689396802", LOG = "994975793065234443";
    /**
     * Id of the registration panel posted in order 2; later tests reuse it, so its buttons act on
     * whichever tournament is current.
     */
    static String panel;

    /**
     * Runs /createtourney as admin with a fixed name and text, the given register channel and
     * player limit, and the log channel.
     */
    static Interaction create(String registerChannel, String max) {
        return discord.slash("admin", GENERAL, "createtourney", map("turniername", "Cup", "turnierbeschreibung", "Ein Turnier",
                "setregchannel", registerChannel, "setlogchannel", LOG, "maxplayers", max));
    }

    /**
     * A click that opens the name modal leads to a submission, whose content is returned. Any
     * other reply is a refusal and its text is returned directly, so an empty string means signed
     * up.
     */
    static String signUp(String member, String name) throws InterruptedException {
        ObjectNode answer = answer(discord.click(member, GENERAL, panel, "anmelden"));
        if (!answer.path("modal").path("custom_id").asText().equals("namemodal"))
            return answer.path("message").path("content").asText();
        return answer(discord.submit(member, GENERAL, "namemodal", map("ingamename", name))).path("message").path("content").asText();
    }

    /**
     * Reads the text of the reply's first attachment from the path the Discord server records.
     */
    static String file(ObjectNode answer) throws Exception {
        return Files.readString(Path.of(answer.path("message").path("attachments").get(0).path("path").asText()));
    }

    @Test
    @Order(1)
    void aVoiceChannelIsNoRegisterChannel() throws InterruptedException {
        // This id is a voice channel, so the command refuses before creating anything.
        assertEquals("Der LogChannel und RegisterChannel muss ein TextChannel sein!",
                answer(create("1000810349487980615", "2")).path("message").path("content").asText());
    }

    @Test
    @Order(2)
    void membersSignUpLookAtTheListAndSignOff() throws Exception {
        // These marker messages let posted() find the bot's first message after each of them in
        // the three channels.
        ObjectNode before = discord.say("admin", GENERAL, "los"), log = discord.say("admin", LOG, "log"), register = discord.say("admin", REGISTER, "anmeldungen");
        assertEquals("<@" + discord.id("admin") + "> Das Turnier wurde erfolgreich erstellt.", answer(create(REGISTER, "2")).path("message").path("content").asText());
        ObjectNode registration = posted(GENERAL, before);
        panel = registration.path("id").asText();
        assertEquals(List.of("anmelden", "abmelden", "infos"), components(registration));
        assertEquals("", signUp("user", "Spieler1"));
        ObjectNode entry = posted(REGISTER, register);
        // The register entry shows the player's tag and the in-game name from the modal.
        assertTrue(text(entry).startsWith("|Turnier Cup|Der Member: user#0004 hat sich erfolgreich zu dem Turnier angemeldet! \n Name : Spieler1"));
        assertEquals("Der Member: <@" + discord.id("user") + "> hast das Turnier betreten!", posted(LOG, log).path("content").asText());
        ObjectNode info = answer(discord.click("user2", GENERAL, panel, "infos"));
        // Player count is shown as entries/limit, here one of two.
        assertEquals("|Turnier-anmeldung||Spieler anzahl:=1**/**2|Cup=Ein Turnier", text(info.path("message")));
        ObjectNode list = answer(discord.click("user2", GENERAL, info.path("message").path("id").asText(), "txt"));
        // The full list gives one line per entry with in-game name, tag and id; the simple list
        // below gives only the invite line.
        assertEquals("Ingame-Name: Spieler1 | Dc-Name: user#0004 | Dc-Id: " + discord.id("user") + "\n", file(list));
        ObjectNode simple = answer(discord.click("user2", GENERAL, list.path("message").path("id").asText(), "simpellist"));
        assertEquals("Ingame-Name: Spieler1 (/Party invite Spieler1)\n", file(simple));
        // Signing off deletes the member's register entry and logs the leave.
        assertEquals("Du hast dich erfolgreich abgemeldet", answer(discord.click("user", GENERAL, panel, "abmelden")).path("message").path("content").asText());
        until(() -> discord.message(entry.path("id").asText()) == null);
        until(() -> discord.messages(LOG).stream().anyMatch(m -> m.path("content").asText().endsWith("hat das Turnier verlassen!")));
    }

    @Test
    @Order(3)
    void aMemberJoinsOnceAndNotWhenFull() throws InterruptedException {
        answer(create(REGISTER, "1"));
        assertEquals("", signUp("mod", "Spieler3"));
        // With a limit of one, the same member is refused a second time and any other member is
        // told the tournament is full.
        assertEquals("Du bist dem Turnier bereits gejoint!", signUp("mod", "Spieler3"));
        assertEquals("Das Turnier ist leider schon voll :(", signUp("user2", "Spieler2"));
    }

    @Test
    @Order(4)
    void aNewTournamentStartsWithoutTheEntriesOfTheLast() throws InterruptedException {
        // mod, who held the only place in the last tournament, can sign up again, so creating a
        // tournament drops the old entries.
        answer(create(REGISTER, "1"));
        assertEquals("", signUp("mod", "Spieler3"));
    }

    @Test
    @Order(5)
    void onlyAnAdministratorRemovesTheTournamentsAndThenTheButtonsAnswerError404() throws InterruptedException {
        // A non-administrator's !ct is ignored: the info still shows one of one players.
        discord.say("user", GENERAL, "!ct");
        assertEquals("|Turnier-anmeldung||Spieler anzahl:=1**/**1|Cup=Ein Turnier", text(answer(discord.click("user", GENERAL, panel, "infos")).path("message")));
        ObjectNode removed = posted(GENERAL, discord.say("admin", GENERAL, "!ct"));
        assertEquals("Du hast alle Tournaments entfernt!", removed.path("content").asText());
        // After removal, the old panel's sign-up button answers with error code 404, and the
        // fehlercode button on that answer explains the code.
        ObjectNode error = answer(discord.click("user2", GENERAL, panel, "anmelden")).path("message").deepCopy();
        assertTrue(error.path("content").asText().endsWith("(FehlerCode: 404)"));
        assertTrue(answer(discord.click("user2", GENERAL, error.path("id").asText(), "fehlercode")).path("message").path("content").asText().startsWith("FehlerCode 404:"));
        long start = System.currentTimeMillis();
        // The removal message deletes itself, no earlier than 4 s after the error was explained.
        until(() -> discord.message(removed.path("id").asText()) == null);
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }
}
