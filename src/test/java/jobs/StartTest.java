/*
 * Checks what the bot does on start. It registers exactly the three slash commands, including
 * createtourney with its five required options in order. It also removes channel
 * 1100000000000000201 while two other known channels remain.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StartTest extends BotTest {
    @Test
    void startRegistersCommandsAndClearsTheTempCategory() {
        assertEquals(Set.of("serverinformationen", "clear", "createtourney"), discord.commands.keySet());
        List<String> options = new ArrayList<>();
        // Each option is written as name:type:required, so order, type code and the required flag
        // are compared in one list.
        discord.commands.get("createtourney").path("options").forEach(o -> options.add(o.path("name").asText() + ":" + o.path("type").asInt() + ":" + o.path("required").asBoolean()));
        assertEquals(List.of("turniername:3:true", "turnierbeschreibung:3:true", "setregchannel:7:true", "setlogchannel:7:true", "maxplayers:4:true"), options);
        assertNull(discord.channel("1100000000000000201"));
        assertNotNull(discord.channel("1001944488312328285"));
        assertNotNull(discord.channel("1037362188375048204"));
    }
}
