/*
 * Tracks one temporary voice channel's owner, its voice channel, a settings text channel and a
 * list of muted members. Adding or removing a member updates that list and queues a guild server
 * mute or unmute for the member.
 */
package TempChannel;

import java.util.ArrayList;
import java.util.List;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.VoiceChannel;

public class TempChannel {

    public User owner = null;
    public VoiceChannel voiceChannel = null;
    public TextChannel settings = null;
    public List<Member> muted = new ArrayList<Member>();
    public TempChannel(User user, VoiceChannel voiceChannel){
        this.owner = user;
        this.voiceChannel = voiceChannel;
    }
    public TempChannel(){

    }
    public void addMuted(Member member){
        muted.add(member);
        member.getGuild().mute(member, true).queue();
    }
    public void removeMuted(Member member){
        // removeAll drops every copy of the member, since addMuted appends without checking for
        // duplicates.
        muted.removeAll(List.of(member));
        member.getGuild().mute(member, false).queue();
    }
    public boolean checkMuted(Member member){
        if(muted.contains(member)){
            return true;
        }
        else return false;
    }
}
