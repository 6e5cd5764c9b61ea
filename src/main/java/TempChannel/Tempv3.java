/*
 * Holds one temporary channel's state: its owner, voice channel, settings text channel, a message
 * list, and a mute list that addMuted and removeMuted keep in step with the member's guild-wide
 * mute.
 */
package TempChannel;

import java.util.ArrayList;
import java.util.List;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.VoiceChannel;

public class Tempv3 {
    public User owner = null;
    public VoiceChannel voiceChannel = null;
    public TextChannel settings = null;
    public List<Message> messages = new ArrayList<>();
    public List<Member> muted = new ArrayList<Member>();
    public String awaitInput = "";

    public Tempv3(User user, VoiceChannel voiceChannel){
        this.owner = user;
        this.voiceChannel = voiceChannel;
    }

    /**
     * Queues deletion of every listed message, then empties the list.
     */
    public void clearMessages() {
        for(Message m : messages) {
            m.delete().queue();
        }
        messages.clear();
    }

    /**
     * Appends without checking whether the member is already listed. It applies a guild mute,
     * which holds in every voice channel of the guild, not just this one.
     */
    public void addMuted(Member member) {
        this.muted.add(member);
        member.getGuild().mute(member, true).queue();
    }

    public void removeMuted(Member member) {
        this.muted.remove(member);
        member.getGuild().mute(member, false).queue();
    }

    public boolean checkMuted(Member member) {
        if(this.muted.contains(member)) {
            return true;
        }
        return false;
    }

}
