/*
 * Checks the temporary voice channels. Joining the hub moves the member into a new voice channel
 * named after them, plus a private settings channel with a button panel. The panel's modals rename
 * the channel, set its limit, and grant or revoke moderator, mute and ban. Both channels live
 * until their last member leaves, and because one bot serves all tests, the channels are found by
 * owner rather than by fixed ids.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class TempChannelTest extends BotTest {
    /**
     * SPEAK and CONNECT are the permission bits that the mute and ban overwrites toggle;
     * overwrites read back as allow/deny.
     */
    static final String HUB = "996746933026701333", CATEGORY = "966268450819432489", SPEAK = "2097152", CONNECT = "1048576";

    /** Joins the hub; returns the owner's voice channel and settings channel. */
    static String[] joinHub(String owner) throws InterruptedException {
        // The bot moves the member out of the hub, so waiting until their voice channel is no
        // longer the hub yields the new channel.
        discord.voice(owner, HUB);
        String voice = until(() -> HUB.equals(discord.voiceChannel(owner)) ? null : discord.voiceChannel(owner));
        // The settings channel is told apart from other owners' settings channels by an overwrite
        // that contains the owner's id.
        String settings = until(() -> discord.channels().stream().filter(c -> c.path("name").asText().equals("⚙・Einstellungen")
                && c.path("permission_overwrites").toString().contains(discord.id(owner))).findFirst().orElse(null)).path("id").asText();
        return new String[] {voice, settings};
    }

    /**
     * The button answers with a modal; its custom id is checked before the modal is submitted with
     * one field.
     */
    static void modal(String owner, String settings, String message, String button, String modal, String field, String value) throws InterruptedException {
        assertEquals(modal, answer(discord.click(owner, settings, message, button)).path("modal").path("custom_id").asText());
        answer(discord.submit(owner, settings, modal, map(field, value)));
    }

    @Test
    void joiningTheHubMakesOwnChannelsWithSettings() throws InterruptedException {
        String[] own = joinHub("user");
        JsonNode voice = discord.channel(own[0]), settings = discord.channel(own[1]);
        assertEquals("🔊・user", voice.path("name").asText());
        assertEquals(CATEGORY, voice.path("parent_id").asText());
        assertEquals(CATEGORY, settings.path("parent_id").asText());
        assertEquals(2, settings.path("permission_overwrites").size());
        // The everyone overwrite denies the same bits that the owner's overwrite allows.
        assertEquals("0/1024", overwrite(own[1], discord.guildId));
        assertEquals("1024/0", overwrite(own[1], discord.id("user")));
        ObjectNode panel = first(own[1]);
        assertEquals(List.of("tempchannels_name", "tempchannels_limit", "tempchannels_kanal"), components(panel));
        String id = panel.path("id").asText();
        // Modal ids carry the owner's id, and the renamed channel keeps the 🔊・ prefix.
        modal("user", own[1], id, "tempchannels_name", "tc_setname_" + discord.id("user"), "name", "Lounge");
        until(() -> discord.channel(own[0]).path("name").asText().equals("🔊・Lounge"));
        modal("user", own[1], id, "tempchannels_limit", "tc_setlimit_" + discord.id("user"), "limit", "5");
        until(() -> discord.channel(own[0]).path("user_limit").asInt() == 5);
        // Messages the owner writes in the settings channel are deleted.
        ObjectNode owners = discord.say("user", own[1], "hallo");
        until(() -> discord.message(owners.path("id").asText()) == null);
    }

    @Test
    void kanalSettingsModerateMuteAndBan() throws InterruptedException {
        String[] own = joinHub("admin");
        discord.voice("user2", own[0]);
        String panel = first(own[1]).path("id").asText();
        // The Kanal button answers with a second panel, whose buttons end in an underscore and the
        // owner's id.
        String kanal = answer(discord.click("admin", own[1], panel, "tempchannels_kanal")).path("message").path("id").asText();
        String owner = "_" + discord.id("admin");
        modal("admin", own[1], kanal, "tempchannels_mod" + owner, "tc_setmod" + owner, "mod", discord.id("mod"));
        // Making someone moderator gives them the owner's allow on the settings channel; removing
        // it turns that into the matching deny.
        until(() -> "1024/0".equals(overwrite(own[1], discord.id("mod"))));
        modal("admin", own[1], kanal, "tempchannels_unmod" + owner, "tc_setunmod" + owner, "unmod", discord.id("mod"));
        until(() -> "0/1024".equals(overwrite(own[1], discord.id("mod"))));
        modal("admin", own[1], kanal, "tempchannels_mute" + owner, "tc_setmute" + owner, "mute", discord.id("user2"));
        // Mute both server-mutes the member and denies SPEAK on the voice channel; unmute reverses
        // both, turning the deny into an allow.
        until(() -> discord.voiceState("user2").path("mute").asBoolean() && ("0/" + SPEAK).equals(overwrite(own[0], discord.id("user2"))));
        modal("admin", own[1], kanal, "tempchannels_unmute" + owner, "tc_setunmute" + owner, "unmute", discord.id("user2"));
        until(() -> !discord.voiceState("user2").path("mute").asBoolean() && (SPEAK + "/0").equals(overwrite(own[0], discord.id("user2"))));
        modal("admin", own[1], kanal, "tempchannels_ban" + owner, "tc_setban" + owner, "ban", discord.id("user2"));
        // Ban disconnects the member and adds a CONNECT deny, while the SPEAK allow from unmute
        // stays.
        until(() -> discord.voiceChannel("user2") == null && (SPEAK + "/" + CONNECT).equals(overwrite(own[0], discord.id("user2"))));
        modal("admin", own[1], kanal, "tempchannels_unban" + owner, "tc_setunban" + owner, "unban", discord.id("user2"));
        // Unban allows both bits: 2097152 + 1048576 = 3145728, so the expected text is 3145728/0.
        until(() -> (Long.parseLong(SPEAK) + Long.parseLong(CONNECT) + "/0").equals(overwrite(own[0], discord.id("user2"))));
    }

    @Test
    void channelsAreDeletedWhenTheLastMemberLeaves() throws InterruptedException {
        // The owner leaves while another member stays, so the channels must survive. Only when
        // that member leaves are both deleted, and another owner's channels are untouched.
        String[] own = joinHub("mod");
        discord.voice("user", own[0]);
        discord.voice("mod", null);
        // handled in order: by the time this member's channels exist, the owner's leave was handled
        String[] other = joinHub("user2");
        assertNotNull(discord.channel(own[0]));
        assertNotNull(discord.channel(own[1]));
        discord.voice("user", null);
        until(() -> discord.channel(own[0]) == null && discord.channel(own[1]) == null);
        assertNotNull(discord.channel(other[0]));
    }

    @Test
    void aSecondChannelOfTheOwnerLeavesNoSettingsOfTheFirstBehind() throws InterruptedException {
        discord.join("eigner");
        discord.join("gast");
        String[] first = joinHub("eigner");
        discord.voice("gast", first[0]);
        discord.voice("eigner", HUB);
        // voiceChannel returns null while the owner is not connected; String.valueOf turns that
        // into text because a List.of list rejects null in contains.
        until(() -> !List.of(HUB, first[0]).contains(String.valueOf(discord.voiceChannel("eigner"))));
        discord.voice("gast", null);
        // Once the first channel's last member leaves, its settings channel goes too, even though
        // the owner now has a second pair.
        until(() -> discord.channel(first[0]) == null && discord.channel(first[1]) == null);
    }
}
