/*
 * Checks membership flows. The !verify rules button gives the verified role once, and a joining
 * member gets a welcome message with a 1920 by 1080 banner and a link button. The welcome falls
 * back to text when the font file is missing, and the member counter channel's name follows joins
 * and leaves. The font path is shared between tests, so each test that touches it either creates
 * the file or puts it back.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MembersTest extends BotTest {
    static final String WELCOME = "992951822631321631", COUNTER = "1000802634791407677", VERIFIED = "966268449955401762",
            FONT = "/home/container/SF Sports Night.ttf";

    /**
     * A welcome message carries one link button and an attached image, whose path the Discord
     * server records; only the image's size is checked.
     */
    static void assertBanner(JsonNode message) throws Exception {
        assertEquals(List.of("https://discord.com/channels/966268449955401760/966268450215456856"), components(message));
        BufferedImage banner = ImageIO.read(new File(message.path("attachments").get(0).path("path").asText()));
        assertEquals(1920, banner.getWidth());
        assertEquals(1080, banner.getHeight());
    }

    @Test
    void verifyGivesTheRoleOnce() throws InterruptedException {
        ObjectNode rules = posted(GENERAL, discord.say("admin", GENERAL, "!verify"));
        assertTrue(text(rules).startsWith("|Regelwerk|x Jeder der auf diesem Discord ist"));
        // The first click answers with the success banner and grants the role; a second click by
        // the same member gets the error banner instead of a second grant.
        JsonNode success = answer(discord.click("user", GENERAL, rules.path("id").asText(), "verify")).path("message");
        assertTrue(success.path("embeds").get(0).path("image").path("url").asText().endsWith("Erfolgreich_Banner.png"));
        until(() -> roles("user").contains(VERIFIED));
        JsonNode error = answer(discord.click("user", GENERAL, rules.path("id").asText(), "verify")).path("message");
        assertTrue(error.path("embeds").get(0).path("image").path("url").asText().endsWith("Fehler_Banner.png"));
    }

    @Test
    void aJoiningMemberIsWelcomedWithABanner() throws Exception {
        // The banner is drawn with the font at FONT; when that file is absent, a system font is
        // copied there so the banner can be built.
        Path font = Path.of(FONT);
        if (!Files.exists(font)) {
            Files.createDirectories(font.getParent());
            Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"), font);
        }
        ObjectNode before = discord.say("admin", WELCOME, "vorher");
        String id = discord.join("neu").path("user").path("id").asText();
        ObjectNode welcome = posted(WELCOME, before);
        // The server starts with five members, so the newcomer makes six.
        assertEquals("Willkomen <@" + id + "> im Icons!\nWir sind nun 6 Member", welcome.path("content").asText());
        assertBanner(welcome);
        // !test repeats the welcome for its author and counts the same six members.
        ObjectNode test = posted(GENERAL, discord.say("user2", GENERAL, "!test"));
        assertEquals("Willkomen <@" + discord.id("user2") + "> im Icons!\nWir sind nun 6 Member", test.path("content").asText());
        assertBanner(test);
    }

    @Test
    void withoutTheFontTheWelcomeComesWithoutBanner() throws Exception {
        Path font = Path.of(FONT), away = Path.of(FONT + ".weg");
        // Moving the font aside makes the bot send the welcome without an attachment. finally
        // moves the file back even when an assertion fails, so tests that need the banner still
        // find it.
        if (Files.exists(font))
            Files.move(font, away);
        try {
            ObjectNode test = posted(GENERAL, discord.say("user", GENERAL, "!test"));
            assertTrue(test.path("content").asText().startsWith("Willkomen <@" + discord.id("user") + "> im Icons!"));
            assertEquals(0, test.path("attachments").size());
        } finally {
            if (Files.exists(away))
                Files.move(away, font);
        }
    }

    @Test
    void joinAndLeaveAreCountedAndTheLeaveAnnounced() throws Exception {
        // The pattern \D strips every non-digit, so a name like 👤Member:5 yields 5. The join must
        // raise that number and the leave must restore it.
        int count = Integer.parseInt(discord.channel(COUNTER).path("name").asText().replaceAll("\\D", ""));
        discord.join("gast");
        until(() -> discord.channel(COUNTER).path("name").asText().equals("👤Member:" + (count + 1)));
        discord.leave("gast");
        // The leave notice goes to the welcome channel and uses the member's name, not a mention.
        until(() -> discord.messages(WELCOME).stream().anyMatch(m -> m.path("content").asText().equals("gast Hat Icons verlassen!")));
        until(() -> discord.channel(COUNTER).path("name").asText().equals("👤Member:" + count));
    }
}
