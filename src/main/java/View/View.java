/*
 * Answers the "!info" text command with an embed describing the first mentioned guild member. The
 * command message is deleted first, then either a usage embed or the member card is posted to the
 * same channel; both sends are queued and nothing is kept between messages.
 */
package View;

import java.awt.Color;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class View extends ListenerAdapter {

    public View(){

    }
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        String msg = event.getMessage().getContentRaw();

        // Prefix match ignores case, so "!INFO @x" and also "!infox" enter this branch.
        if (msg.toLowerCase(Locale.ROOT).startsWith("!info")){
            List<Member> mentionedMembers = event.getMessage().getMentions().getMembers();
            // The command message is removed whether or not the usage check below passes.
            event.getMessage().delete().queue();

            List<String> args = Arrays.asList(msg.split(" "));
                // Both checks must pass: at least one member mention and at least two
                // space-separated tokens; "!info" alone splits into one token and gets the usage
                // embed.
                if (mentionedMembers.isEmpty() || args.size() < 2) {
                    EmbedBuilder eb = new EmbedBuilder();
                    eb.setColor(new Color(149, 0, 255));
                    eb.setTitle("Usage:");
                    eb.setDescription("!info @(Member) ");
                    event.getChannel().sendMessageEmbeds(eb.build()).queue();
                }
                else{
            // Only the first mentioned member is described; further mentions are ignored.
            Member member = event.getMessage().getMentions().getMembers().get(0);

                    EmbedBuilder eb1 = new EmbedBuilder();
                    eb1.setColor(new Color(149, 0, 255));
                    eb1.setTitle("Userinfo von " + member.getUser().getName());
                    eb1.addField("User-Name", member.getUser().getName(), true);
                    eb1.addField("Nutzer-ID", member.getId(), false);
                    // The nickname field appears only when the member has a guild nickname set.
                    if (member.getNickname() != null) {
                        eb1.addField("Nickname", member.getNickname(), false);
                    }
                    eb1.setThumbnail(member.getEffectiveAvatarUrl());
                    eb1.setFooter(member.getEffectiveName(), member.getEffectiveAvatarUrl());
                    eb1.addField("Boost Status", String.valueOf(member.isBoosting()), false);
                    // The role list is wrapped in a one-element outer list, so the nested loops
                    // add one field titled "Rollen : " per role, in the order getRoles returns
                    // them.
                    List<List<Role>> userroll = new ArrayList<>();
                    userroll.add(member.getRoles());
                    for (List<Role> role : userroll) {
                        for (Role role1 : role) {
                            eb1.addField("Rollen : ", role1.getName(), false);
                        }
                    }
                    // Both dates use the localized FULL date style of the JVM default locale and
                    // drop the time of day.
                    eb1.addField("Account Erstellt", member.getTimeCreated().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), false);
                    eb1.addField("Server Joined", member.getTimeJoined().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), false);
                    event.getChannel().sendMessageEmbeds(eb1.build()).queue();
                }
            }
        }
    }
