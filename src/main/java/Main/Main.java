/*
 * Starts the bot. It builds one JDA client from the DISCORD_TOKEN environment variable, enables
 * the member and message-content intents, caches every member of every server, registers all
 * feature listeners in a fixed order and connects. The listeners share nothing through this class
 * except the public guild id. JDA hands each event to them one after another, in the order they
 * were added.
 */
package Main;

import javax.security.auth.login.LoginException;

import Belmero.AgeRoles;
import Belmero.GenderRoles;
import Belmero.RegionRoles;
import Belmero.ServerInformationMain;
import DalvoNo.SupportSystemv2;
import TempChannel.TempChannelv3;
import View.View;
import clear.Autoclear;
import clear.clear;
import commmand.PlayCMD;
import de.elretor.turneyApplication.TournamentMain;
import old.qaul;
import raltatro.Botbefehle;
import verify.Verify;
import willkommen.Icons;
import willkommen.Leave;
import willkommen.Serveruser;
import willkommen.WillkommenV2;

import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.ChunkingFilter;
import net.dv8tion.jda.api.utils.MemberCachePolicy;

public class Main {

    /**
     * Server id kept as text; public and static so it can be read without an instance of Main.
     */
    public static String guild = "966268449955401760";

    /**
     * Returns as soon as build() has begun the login, which then continues on JDA's own threads.
     * Callers that need the bot ready, such as the tests that call main, must wait for its effects
     * instead.
     */
    public static void main(String[] args) throws LoginException {
        JDABuilder.createDefault(System.getenv("DISCORD_TOKEN"))
                .enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.MESSAGE_CONTENT)
                .setMemberCachePolicy(MemberCachePolicy.ALL)
                .setChunkingFilter(ChunkingFilter.ALL)
                .addEventListeners(new AgeRoles(), new GenderRoles(), new RegionRoles(), new ServerInformationMain(),
                        new Botbefehle(),
                        new TempChannelv3(),
                        new View(),
                        new Autoclear(), new clear(),
                        new PlayCMD(),
                        new TournamentMain(),
                        new qaul(),
                        new Verify(),
                        new Icons(), new Leave(), new Serveruser(), new WillkommenV2(),
                        // Last: it answers every button clicked by a member without MODERATE_MEMBERS, and JDA calls
                        // listeners in the order they were added, so the owners of the other buttons answer first.
                        new SupportSystemv2())
                .build();
    }
}
