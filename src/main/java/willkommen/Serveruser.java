/*
 * Keeps one voice channel's name showing the guild's member count by renaming it on every join and
 * every leave, with both handlers running the same lookup, count and rename.
 */
package willkommen;

import net.dv8tion.jda.api.entities.VoiceChannel;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.managers.channel.concrete.VoiceChannelManager;

public class Serveruser extends ListenerAdapter {
    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        VoiceChannel voiceChannel = event.getGuild().getVoiceChannelById("1000802634791407677");
        int member = event.getGuild().getMemberCount();
        // The new name is the escaped prefix followed by "Member:" and the count, so a count of 42
        // ends in "Member:42", and the rename is queued asynchronously.
        voiceChannel.getManager().setName("\uD83D\uDC64Member:" +member).queue();
    }

    @Override
    public void onGuildMemberRemove(GuildMemberRemoveEvent event){
        VoiceChannel voiceChannel = event.getGuild().getVoiceChannelById("1000802634791407677");
        int member = event.getGuild().getMemberCount();
        voiceChannel.getManager().setName("\uD83D\uDC64Member:" +member).queue();
    }
}
