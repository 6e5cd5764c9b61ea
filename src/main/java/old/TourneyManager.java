/*
 * Holds one tournament's state: the settings from the creating command plus two member-keyed maps,
 * one to the id of the member's registration embed in the register channel and one to their
 * in-game name. addMember posts that embed, waits for it and records its id; deleteMessage uses
 * the id to delete the embed and then drops the member from both maps. isFull and getJoinedAndMax
 * count the joined map against maxMembers, and getTourneyMemberTxt exports it to a temporary text
 * file.
 */
package old;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

@SuppressWarnings("ALL")
public class TourneyManager {

    /**
     * Member to id of the registration message posted for them; its size is the head count used by
     * isFull and getJoinedAndMax.
     */
    HashMap<Member, String> joined = new HashMap<>();
    /**
     * Member to in-game name; written before joined in addMember, so the free-place count there
     * already includes the new member.
     */
    HashMap<Member, String> ingameNames = new HashMap<>();
    String tourneyName = null;
    String tourneyDesc = null;
    Member tourneyHost = null;
    Integer maxMembers = null;
    TextChannel registerChannel = null;
    TextChannel logChannel = null;

    public TourneyManager(String tourneyName,
                          String tourneyDesc,
                          Member tourneyHost,
                          TextChannel registerChannel,
                          TextChannel logChannel,
                          Integer maxMembers) {
        this.tourneyName = tourneyName;
        this.tourneyHost = tourneyHost;
        this.tourneyDesc = tourneyDesc;
        this.maxMembers = maxMembers;
        this.registerChannel = registerChannel;
        this.logChannel = logChannel;
    }

    public String getJoinedAndMax() {
        return this.joined.size() + "**/**" + this.maxMembers.toString();
    }

    public Boolean isFull() {
        // Full once the joined count reaches the maximum: 10 joined of 10 gives 0 >= 0, so true.
        if (this.joined.size() - this.maxMembers >= 0) {
            return true;
        }

        return false;
    }

    public Member getMemberByMessage(String message) {
        // Reverse lookup by message id through every entry; returns null when no member's message
        // matches.
        for (var entry : this.joined.entrySet()) {
            if (entry.getValue().equals(message)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public String ingameName(Member member) {
        return this.ingameNames.get(member);
    }

    public void sendRegistrationMessage(TextChannel channel) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("Anmeldung");
        eb.setDescription("Klicke auf den Button unter dieser Nachricht um dich für das Turnier anzumelden " +
                "und schreibe deinen Ingame-Namen in das Feld.\n um dich wieder abzumelden klicke auf den Button abmelden ");
        eb.addField("**Plätze**: ", String.valueOf(this.maxMembers), false);
        Button anmelden = Button.success("anmelden", "Anmelden");
        Button abmelden = Button.danger("abmelden", "Abmelden");
        Button infos = Button.secondary("infos", "Informationen");
        Button test = Button.secondary("txt", "gib dir die txt aus");
        // Only these three buttons are attached; their ids must match the ones the button handler
        // checks.
        channel.sendMessageEmbeds(eb.build()).setActionRow(anmelden, abmelden, infos).queue();
    }

    public void deleteMessage(Member member) {
        this.logChannel.sendMessage("Der Member: " + member.getAsMention() + " hat das Turnier verlassen!").queue();
        // The message id is read from joined before the member is removed below, otherwise the
        // lookup would find nothing.
        this.registerChannel.deleteMessageById(this.getMessageByMember(member)).queue();
        this.joined.remove(member);
        ingameNames.remove(member);
    }

    public void addMember(Member member, String ingameName) {
        this.logChannel.sendMessage("Der Member: " + member.getAsMention() + " hast das Turnier betreten!").queue();
        EmbedBuilder builder = new EmbedBuilder();
        builder.setTitle("Turnier " + this.tourneyName);
        ingameNames.put(member, ingameName);
        // Free places come from ingameNames after the put: a maximum of 10 with 4 names prints 6,
        // and zero or less prints KEINE.
        builder.setDescription("Der Member: " + member.getUser().getAsTag() + " hat sich erfolgreich zu dem Turnier " +
                "angemeldet! \n Name : " + ingameName + "\n **Freie Plätze**: "
                + (((this.maxMembers - ingameNames.size() <= 0) ? "KEINE" : (this.maxMembers - ingameNames.size()))).toString());
        // complete() blocks until the embed is sent so its id can be stored; the member only
        // counts as joined once this returns.
        Message msg = this.registerChannel.sendMessageEmbeds(builder.build()).complete();
        this.joined.put(member, msg.getId());
    }

    public Integer getMaxMembers() {
        return maxMembers;
    }

    public void setMaxMembers(Integer maxMembers) {
        this.maxMembers = maxMembers;
    }

    public Boolean isJoined(Member member) {
        if (this.joined.containsKey(member)) {
            return true;
        } else {
            return false;
        }
    }

    public String getMessageByMember(Member member) {
        return this.joined.get(member);
    }

    public Member getTourneyHost() {
        return tourneyHost;
    }

    public String getTourneyDesc() {
        return tourneyDesc;
    }

    public String getTourneyName() {
        return tourneyName;
    }

    public TextChannel getLogChannel() {
        return logChannel;
    }

    public void setLogChannel(TextChannel logChannel) {
        this.logChannel = logChannel;
    }

    public TextChannel getRegisterChannel() {
        return registerChannel;
    }

    public File getTourneyMemberTxt() {
        try {
            // Each call creates a fresh temp file with one line per joined member (in-game name,
            // tag, id); on IOException it prints the trace and returns null.
            File file = File.createTempFile("TourneyMembers", ".txt");
            FileWriter writer = new FileWriter(file);
            for (Member member : this.joined.keySet()) {
                writer.write("Ingame-Name: " + this.ingameName(member) + " | Dc-Name: " + member.getUser().getAsTag() + " | Dc-Id: " + member.getId() + "\n");
            }
            writer.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }


    public void setRegisterChannel(TextChannel registerChannel) {
        this.registerChannel = registerChannel;
    }
}
