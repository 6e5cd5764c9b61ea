/*
 * Registers a guild slash command, answers it with a public embed that carries a single-choice
 * select menu, and answers each pick from that menu with a private embed. onReady registers the
 * command, onSlashCommandInteraction builds the reply and attaches the menu from
 * sendServerInformations, and onSelectMenuInteraction matches the menu's component id and the
 * chosen option value to decide which embed to send. The menu id and option values are the only
 * link between the two handlers, so a change on one side must be made on the other too. Every
 * embed here uses the color 149,0,255.
 */
package Belmero;

import Main.Main;

import java.awt.Color;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.SelectMenuInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.selections.SelectMenu;

import org.jetbrains.annotations.NotNull;

public class ServerInformationMain extends ListenerAdapter {

    /**
     * Registration only happens for the guild whose id is in Main.guild. If the bot is not in
     * that guild at ready time, no command is created. upsertCommand replaces a command of the
     * same name, so running this on every ready event does not duplicate it.
     */
    public void onReady(@NotNull ReadyEvent e){
        if (e.getJDA().getGuildById(Main.guild) != null){
            e.getJDA().getGuildById(Main.guild).upsertCommand("serverinformationen", "zeige dir die serverinformationen an!").queue();
        }
    }

    /**
     * Acts only on the name "serverinformationen", the same name registered in onReady; other
     * slash commands pass through untouched, so other listeners can handle them.
     */
    public void onSlashCommandInteraction(SlashCommandInteractionEvent e){
        if (e.getName().equals("serverinformationen")){
            EmbedBuilder ebserverinfos = new EmbedBuilder();
            ebserverinfos.setColor(new Color(149,0,255));
            ebserverinfos.setTitle("<:i_:993514363191300146> | __Icons__ Serverinformationen");
            // This text lists the four choices in the same order as the menu, but it is only
            // display text; the selectable options come from sendServerInformations.
            ebserverinfos.setDescription("Du kannst zwischen folgenden **Informationen** auswählen:" +
                    "\n \n <:i_:993514363191300146> | Leader" +
                    "\n <:dc:993513792937939039> | Discord-Member"+
                    "\n \u26cf\ufe0f | Moderatoren" +
                    "\n <:gomme:993515439193866330> Clanpage");

            // The embed is the command's public reply, so everyone in the channel sees it and can
            // use the menu, not just the caller.
            e.replyEmbeds(ebserverinfos.build())
                    .addActionRow(sendServerInformations())
                    .queue();
        }
    }

    /**
     * A new menu is built for each reply. setRequiredRange(1, 1) forces exactly one selection,
     * which is why the handler reads only index 0 of the values. The switch matches the option
     * values "pp", "kk", "üü" and "öö", not the labels, so renaming a label is harmless but
     * changing a value breaks its case.
     */
    private static SelectMenu sendServerInformations(){
        return SelectMenu.create("sendServerinformations")
                .setPlaceholder("Wähle hier die Serverinformationen aus.")
                .addOption("Leader", "pp", "Lasse dir die Leader anzeigen!", Emoji.fromFormatted("<:i_:993514363191300146>"))
                .addOption("Discord-Member", "kk","Lasse dir die Discord-Member anzeigen!", Emoji.fromFormatted("<:Discord:992804112200630363>") )
                .addOption("Moderatoren", "üü", "Lasse dir die Moderatoren anzeigen!", Emoji.fromFormatted("⛏"))
                .addOption("Clanpage", "öö","Lasse dir die Clanpage anzeigen!", Emoji.fromFormatted("<:GommeHDnet:992871557124866161>"))
                .setRequiredRange(1, 1).build();
    }


    /**
     * Every registered ListenerAdapter receives every select-menu event, the commands listener
     * included, so the component id check keeps this handler to its own menu. A value that matches
     * no case sends no reply at all.
     */
    public void onSelectMenuInteraction(SelectMenuInteractionEvent event) {
        if (event.getComponent().getId().equals("sendServerinformations")) {
            // With the 1..1 range, get(0) is the only chosen value.
            switch (event.getValues().get(0)) {
                case "pp":
                    EmbedBuilder embedleader = new EmbedBuilder();
                    embedleader.setColor(new Color(149,0,255));
                    embedleader.setTitle("<:i_:993514363191300146> | Icons Leader");
                    embedleader.setDescription("Die aktuellen **Leader** sind:\n\n" +
                            "<:frostwind:993509779634929684> | **Frostwind**\n" +
                            "<:lumenfall:993509748706132019> | **Lumenfall**\n" +
                            "<:Pixelhawk42:993509715441094726> | **Pixelhawk42**");
                    // Ephemeral, so only the user who picked sees the answer, while the shared
                    // menu message stays as it is.
                    event.replyEmbeds(embedleader.build())
                            .setEphemeral(true)
                            .queue();
                    break;
                case "kk":
                    EmbedBuilder embedmember = new EmbedBuilder();
                    embedmember.setTitle("<:dc:993513792937939039> | Discord-Member");
                    // Reads the member count of the guild where the menu was used at the moment of
                    // the pick, so two picks can show different numbers as members join or leave.
                    embedmember.setDescription("Aktuelle **Memberanzahl**: " + event.getGuild().getMemberCount());
                    embedmember.setColor(new Color(149,0,255));
                    event.replyEmbeds(embedmember.build())
                            .setEphemeral(true)
                            .queue();
                    break;
                case "üü":
                    EmbedBuilder embedmods = new EmbedBuilder();
                    embedmods.setTitle("⛏ | Icons-Mods");
                    embedmods.setDescription("Die aktuellen **Moderatoren** sind:\n\n" +
                            "<:quarz:993516869736738836> | **Quarzfuchs_**\n" +
                            "<:nebel:993516831472103485> | **Nebelstern77**\n" +
                            "<:ko:993516909750407248> | **Korvane**\n" +
                            "<:b_:993516985671491656> | **_Brandor**");
                    embedmods.setColor(new Color(149,0,255));
                    event.replyEmbeds(embedmods.build())
                            .setEphemeral(true)
                            .queue();
                    break;

                // Fixed text only; nothing in this reply depends on the guild or the user.
                case "öö":
                    EmbedBuilder embedclanpage = new EmbedBuilder();
                    embedclanpage.setTitle("<:gomme:993515439193866330> | GommeHD.net Clanpage");
                    embedclanpage.setDescription("Unsere **Clanpage** | **https://www.gommehd.net/clan/SW-Icons**");
                    embedclanpage.setColor(new Color(149,0,255));
                    event.replyEmbeds(embedclanpage.build())
                            .setEphemeral(true)
                            .queue();
                    break;
            }
        }
    }
}
