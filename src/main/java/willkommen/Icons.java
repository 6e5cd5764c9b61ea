/*
 * Listens for a member gaining or losing a role and, in both cases, looks up the same fixed voice
 * channel of the guild by id.
 */
package willkommen;

import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class Icons extends ListenerAdapter {
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        event.getGuild().getVoiceChannelById("1000810349487980615");
    }

    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event){
        event.getGuild().getVoiceChannelById("1000810349487980615");
    }
}
