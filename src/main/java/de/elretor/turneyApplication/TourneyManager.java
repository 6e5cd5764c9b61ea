/*
 * Holds the state of one tournament: name, description, host, player limit, the registration and
 * log channels, and two maps keyed by member. Joining posts an embed to the registration channel
 * and records that message's ID; leaving deletes it again, and both steps announce themselves in
 * the log channel. The join map feeds the player count, the full check and the member lists
 * written to temporary text files.
 */
package de.elretor.turneyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;

public class TourneyManager {

    /**
     * Maps each joined member to the ID of its registration embed in registerChannel; its size is
     * the player count.
     */
    HashMap<Member, String> joined = new HashMap<>();
    /**
     * Maps each joined member to the in-game name from the modal; addMember and deleteMessage keep
     * it in step with joined.
     */
    HashMap<Member, String> ingameNames = new HashMap<>();

    static boolean successor = true;
    String tourneyName = null;
    String tourneyDesc = null;
    Member tourneyHost = null;
    Integer maxMembers = null;

    TextChannel registerChannel = null;
    TextChannel logChannel = null;


//Create Tournament
    public TourneyManager(String tourneyName, String tourneyDesc, Member tourneyHost, TextChannel registerChannel, TextChannel logChannel, Integer maxMembers) {
        this.tourneyName = tourneyName;
        this.tourneyHost = tourneyHost;
        this.tourneyDesc = tourneyDesc;
        this.maxMembers = maxMembers;
        this.registerChannel = registerChannel;
        this.logChannel = logChannel;
    }

    public String getJoinedAndMax(){
        return joined.size() + "**/**" + maxMembers.toString();
    }

    public Boolean isFull(){
        // True once the joined count reaches the limit: with a limit of 8, eight members give 8 -
        // 8 = 0 and the tournament is full.
        if(joined.size() - maxMembers >= 0){
            return true;
        }
        return false;
    }

    public void sendRegistrationMessage(TextChannel channel){
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle(TourneyValues.MainTitle);
        eb.setColor(TourneyValues.color);
        eb.setDescription(TourneyValues.MainDescription);
        eb.addField("**Plätze**: ", String.valueOf(maxMembers), false);

        channel.sendMessageEmbeds(eb.build())
                .setActionRow(TourneyValues.anmelden, TourneyValues.abmelden, TourneyValues.infos)
                .queue();
    }

    /**
     * Linear reverse lookup over joined: returns the first member whose stored message ID equals
     * the given string, or null if none does.
     */
    public Member getMemberByMessage(String  message){
        for (Map.Entry<Member, String> entry : joined.entrySet()){
             if(entry.getValue().equals(message)){
                 return entry.getKey();
             }
        }
        return null;
    }

    public String ingameName(Member member){
        return ingameNames.get(member);
    }

    public void deleteMessage(Member member){
        logChannel.sendMessage("Der Member: " + member.getAsMention() + " hat das Turnier verlassen!").queue();
        // The message ID is read before the member is removed from joined below, otherwise the
        // lookup would find nothing.
        registerChannel.deleteMessageById(getMessageByMember(member)).queue();
        joined.remove(member);
        ingameNames.remove(member);
    }

    public void addMember(Member member, String ingameName){

        logChannel.sendMessage("Der Member: " + member.getAsMention() + " hast das Turnier betreten!").queue();

        final EmbedBuilder builder = new EmbedBuilder();
        builder.setTitle("Turnier " + tourneyName);
        // The name is stored before the free-place count is computed, so that count already
        // includes this member.
        ingameNames.put(member, ingameName);
        builder.setColor(TourneyValues.color);
        // Free places are the limit minus stored names, shown as KEINE at zero or below; with
        // limit 4 and this member as the third, 4 - 3 = 1 is shown.
        builder.setDescription("Der Member: " + member.getUser().getAsTag() + " hat sich erfolgreich zu dem Turnier angemeldet! \n Name : " + ingameName + "\n " +
                "**Freie Plätze**: " + (maxMembers - ingameNames.size() <= 0 ? "KEINE" : maxMembers - ingameNames.size()).toString());

        // complete() blocks until the embed is sent, because its ID is needed for the joined entry
        // that deleteMessage later uses.
        Message msg = registerChannel.sendMessageEmbeds(builder.build()).complete();

        joined.put(member, msg.getId());

    }

    public Integer getMaxMembers() {
        return maxMembers;
    }

    public void setMaxMembers(Integer maxMembers){
        this.maxMembers = maxMembers;
    }

    public Boolean isJoined(Member member) {

        if(joined.containsKey(member)){
            return true;
        }
        return false;
    }

    public String getMessageByMember(Member member){
        return joined.get(member);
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

    public Integer getTourneyMaxMembers() {
        return maxMembers;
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

    public File getTourneyMemberTxt(){
        try {
            // Each call writes a new temporary file; HashMap iteration means lines do not follow
            // the order members joined.
            File file = File.createTempFile("TourneyMembers", ".txt");
            FileWriter writer = new FileWriter(file);

            for(Member member : joined.keySet()){
               writer.write("Ingame-Name: " + ingameName(member) + " | Dc-Name: " + member.getUser().getAsTag() + " | Dc-Id: " + member.getId() + "\n");
            }

            writer.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public File getSimpelTourneyMemberTxt(){

        try {
            File file = File.createTempFile("TourneyMembers", ".txt");
            FileWriter writer = new FileWriter(file);

            for(Member member : joined.keySet()){
                // The in-game name appears twice: as the entry and inside a party invite command.
                writer.write("Ingame-Name: " + ingameName(member) + " (/Party invite " + ingameName(member) + ")\n");
            }

            writer.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setRegisterChannel(TextChannel registerChannel){
       this.registerChannel = registerChannel;
    }
}
