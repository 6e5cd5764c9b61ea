/*
 * Posts a farewell line with the departing user's name to one fixed text channel whenever a member
 * leaves the guild.
 */
package willkommen;

import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class Leave extends ListenerAdapter {
    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
        event.getGuild().getTextChannelById("992951822631321631").sendMessage(event.getUser().getName() + " Hat Icons verlassen!").queue();
    }
}
