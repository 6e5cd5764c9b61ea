/*
 * Posts a rules embed with a verify button when an administrator sends "!verify" in a guild
 * channel, and handles clicks on that button. The button's custom id "verify" is the only link
 * between the two handlers: onMessageReceived creates it, and onButtonInteraction acts only on
 * interactions carrying that id. A member without the looked-up role gets a private success image
 * and is granted the role, while one who already has it gets a private error image and nothing
 * changes.
 */
package verify;

import java.awt.Color;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.ItemComponent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

public class Verify extends ListenerAdapter {
    public void onMessageReceived(MessageReceivedEvent ereignis){
        // Direct messages have no guild to look the role up in.
        if (!ereignis.isFromGuild()) return;
       //Rolle
        Role verifyRole = ereignis.getGuild().getRoleById("966268449955401760");

        //Embed für Regelwerk +Button Verify
        if(ereignis.getMessage().getContentStripped().equals("!verify") && ereignis.getMember().getPermissions().contains(Permission.ADMINISTRATOR)) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("Regelwerk");
            embed.setColor(new Color(0x9500ff));
            embed.setDescription("""
                    x Jeder der auf diesem Discord ist muss diesem Regelwerk nachkommen.
                                        
                    x Respektloses oder provokantes Verhalten gegenüber anderen Usern ist nicht gestattet.
                                        
                    x Jegliche Art von Beleidigungen sind auf diesem Server verboten.
                                        
                    x Den Aufforderungen von Teammitglieder ist Folge zu leisten, insofern diese Aufforderung nicht das eigene Recht beeinträchtigt, oder eine Art der Selbstverletzung beinhaltet.
                                        
                    x Rassismus, Diskriminierung und Sexismus ist strengstens untersagt.
                                        
                    x Spamming in Chats ist untersagt.
                                        
                    x Das grundlose Pingen ist untersagt.
                                        
                    x Drohungen jeglicher Art sind untersagt.
                                        
                    x Das grundlose Stören in anderen Gesprächen ist untersagt.
                                        
                    x Das Teilen von privaten Daten ist untersagt.
                                        
                    x Das Profilbild darf keine sexistische, rassistische, diskriminierende oder beleidigende Inhalte aufweisen.
                                        
                    x Die Owner und Administrator behalten sich das Recht vor, jederzeit das Regelwerk zu verändern.""");

            // The custom id "verify" must stay equal to the string tested in onButtonInteraction,
            // or clicks on this button are ignored.
            Button button = Button.primary("verify", "Verifiziere dich hier!").withEmoji(Emoji.fromFormatted("☑"));

            // The button sits in a single action row beneath the embed, in the channel the command
            // came from.
            ereignis.getChannel().sendMessageEmbeds(embed.build()).setActionRow(button).queue();
        }



    }

    public void onButtonInteraction(ButtonInteractionEvent e){
        Role verifyRole = e.getGuild().getRoleById("966268449955401762");
        if(e.getButton().getId().equals("verify")){
            // The same membership test decides between granting and refusing, so a later click by
            // a member who was granted the role gets the error image.
            if(!e.getMember().getRoles().contains(verifyRole)){
                EmbedBuilder eb1 = new EmbedBuilder();
                eb1.setImage("https://cdn.discordapp.com/attachments/880722606750334996/1001793428625031200/Erfolgreich_Banner.png");
                eb1.setColor(new Color(0x9500ff));
                // Ephemeral replies are seen only by the clicking member, and the reply and the
                // role grant are queued as separate requests, so the reply does not wait for the
                // grant.
                e.replyEmbeds(eb1.build()).setEphemeral(true).queue();
                e.getGuild().addRoleToMember(e.getMember(), verifyRole).queue();
            }else{
                EmbedBuilder eb = new EmbedBuilder();
                eb.setImage("https://cdn.discordapp.com/attachments/1000817899918864484/1001866828731129916/Fehler_Banner.png");
                eb.setColor(new Color(0x9500ff));
                e.replyEmbeds(eb.build()).setEphemeral(true).queue();
            }
        }

    }

}
