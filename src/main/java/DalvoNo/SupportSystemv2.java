/*
 * Runs a ticket system as a JDA event listener. A moderator's "!setupticket" message posts a panel
 * with a topic select menu in a fixed channel. Choosing a topic creates a private text channel in
 * a fixed category, posts a ticket embed with close and claim buttons there, and logs the creation
 * with a link in another fixed channel. The ticket embed builder is kept in a static in-memory map
 * keyed by the new channel, so a later claim can rewrite its "Supporter" field. All state is
 * static and shared across every guild event.
 */
package DalvoNo;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.SelectMenuInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.selections.SelectMenu;

import org.jetbrains.annotations.NotNull;

public class SupportSystemv2 extends ListenerAdapter {

    /**
     * Maps a topic key to its display title; this class never reads it. The select menu built
     * below offers "ticket", "melden" and "clanbewerbung".
     */
    private static HashMap<String, String> thema = new HashMap<String, String>(){{

        put("clanbewerbung", "Clan Bewerbung");
        put("nutzermelden","Nutzer Melden");
        put("allgemeinersupport","Allgemeiner Support");
    }};

    /**
     * Filled when a ticket channel is created and emptied per channel on claim. It is looked up
     * with the channel the claim button was pressed in, and nothing survives a restart.
     */
    private static HashMap<TextChannel, EmbedBuilder> tickets = new HashMap<> ();

    /**
     * Banner embed sent ahead of the panel and ticket embeds in every message this class builds.
     */
    private static EmbedBuilder image = new EmbedBuilder(){{
        setColor(new Color(149, 0, 255));
        setImage("https://share.creavite.co/pO0OcSXpFA2qNGHR.gif");
    }};
    /**
     * Panel embed, always sent together with the banner both when posting the panel and when
     * re-editing it after a selection.
     */
    private static EmbedBuilder createTicket = new EmbedBuilder(){{
        setColor(new Color(149, 0, 255));
        setTitle(":ticket: \u3023ERSTELLE EIN TICKET !");
        setDescription("Der Ticket Support ist die erste Anlaufstelle, wenn du Hilfe benötigst, oder das Serverteam kontaktieren möchtest!");
        setThumbnail("https://media.discordapp.net/attachments/985551183479463998/986627257307115640/icon.png");
        setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");
    }};
    private static EmbedBuilder introMessage = new EmbedBuilder(){{
    }};

    /**
     * Builds a new menu on each call. Its id "ticket" and the option values "ticket", "melden" and
     * "clanbewerbung" must match the checks in onSelectMenuInteraction, or a choice falls through
     * to the empty default case.
     */
    private static SelectMenu Ticket(){
        SelectMenu ticket = SelectMenu.create("ticket")
                .setPlaceholder("Drücke hier um ein Ticket zu erstellen")
                .addOption("Ticket", "ticket", "Klicke, um diese Option zu wählen!", Emoji.fromFormatted("<:Tiket:989256830196781057>"))
                .addOption("Nutzer Melden","melden", "Klicke, um diese Option zu wählen!", Emoji.fromFormatted("<:cancel:995736585280696373>"))
                .addOption("Clan Bewerbung","clanbewerbung", "Klicke, um diese Option zu wählen!", Emoji.fromFormatted("<:Icons:993514363191300146>"))
                .build();
        return ticket;
    }
    /**
     * The ids "closeticket" and "claimticket" are the switch keys in onButtonInteraction. The same
     * array is attached to every new ticket message.
     */
    private static Button[] buttons = {Button.danger("closeticket","close"), Button.success("claimticket", "claim")};

    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {

        // getMember() is null for messages outside a guild, so direct messages are passed over.
        if (!event.isFromGuild()) return;
        // Only members with the moderate-members permission trigger the post. complete() blocks
        // the event thread until the panel is sent to the channel with that ID.
        if(event.getMessage().getContentStripped().equalsIgnoreCase("!setupticket")&&event.getMember().hasPermission(Permission.MODERATE_MEMBERS)){
            event.getGuild().getTextChannelById("966268450689396802").sendMessageEmbeds(image.build(), createTicket.build()).setActionRow(Ticket()).complete();
        }
        // Ends the whole process, and so the bot for every guild, with exit status 1.
        if(event.getMessage().getContentStripped().equalsIgnoreCase("!stop")&&event.getMember().hasPermission(Permission.ADMINISTRATOR)){
            System.exit(1);
        }
    }

    @Override
    public void onSelectMenuInteraction(SelectMenuInteractionEvent event) {

        // Reacts only to the panel menu. Only the first selected value is read, so the menu is
        // treated as single-choice.
        if (event.getComponent().getId().equals("ticket")) {
            EmbedBuilder ticketeb = new EmbedBuilder ();
            ticketeb.setColor(SupportValues.color);
            EmbedBuilder logeb = new EmbedBuilder ();
            logeb.setColor(SupportValues.color);

            // Formats the creation moment for the log embed, e.g. "05.03.2024 14:07:09".
            SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
            Date date = new Date ();

            // A member shown as "Mia" gets a channel named "Mias  Ticket ".
            String ChannelName = event.getMember().getEffectiveName() + "s" + "  Ticket ";

            ticketeb.setTitle("Hey " + event.getMember().getUser().getName());
            ticketeb.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");
            // Each case adds the fields in the order Thema, Ersteller, Supporter. That leaves
            // Supporter at index 2, which the claim handler removes by position.
            switch (event.getValues().get(0)) {
                case "ticket"-> {
                    ticketeb.setDescription("> Dein Support Ticket wurde erfolgreich erstellt und ein zuständiges Teammtiglied kontaktiert.\n Überlege dir am besten schonmal im Voraus, wie du dein Anliegen formulieren möchtest!");
                    ticketeb.addField ("Thema", "Support ticket", false);
                    ticketeb.addField ("Ersteller", event.getMember ().getAsMention (), false);
                    ticketeb.addField ("Supporter", "Niemand", false);
                    // Replaces the color taken from SupportValues, so only the log embed keeps
                    // that shared color.
                    ticketeb.setColor(new Color(149, 0, 255));
                    ticketeb.setThumbnail(event.getUser().getEffectiveAvatarUrl());

                    logeb.setTitle("Ticket System");
                    logeb.setDescription("<@&966268449955401761>");
                    logeb.addField("Person", event.getMember().getAsMention(), true);
                    logeb.addField("Datum", formatter.format(date), true);
                    logeb.addField("", "", true);


                }
                case "melden"-> {
                    ticketeb.setDescription("> dein Support Ticket wurde erfolgreich erstellt und ein zuständiges Teammtiglied kontaktiert. Überlege dir am besten schonmal im Voraus, wie du dein Anliegen formulieren möchtest!");
                    ticketeb.addField ("Thema", "User Melden", false);
                    ticketeb.addField ("Ersteller", event.getMember ().getAsMention (), false);
                    ticketeb.addField ("Supporter", "Niemand", false);
                    ticketeb.setColor(new Color(149, 0, 255));
                    ticketeb.setThumbnail(event.getUser().getEffectiveAvatarUrl());

                    logeb.setTitle("User Melden");
                    logeb.setDescription("<@&966268449955401761>");
                    logeb.addField("Person", event.getMember().getAsMention(), true);
                    logeb.addField("Datum", formatter.format(date), true);
                    logeb.addField("", "", true);
                }
                case "clanbewerbung"-> {
                    ticketeb.setDescription("> Zunächst benötigen wir ein Bild von deinen monatlichen Stats sowie deinen all Stats. Vielen Dank!");
                    ticketeb.addField ("Thema", "Clan Bewerbung", false);
                    ticketeb.addField ("Ersteller", event.getMember ().getAsMention (), false);
                    ticketeb.addField ("Supporter", "Niemand", false);
                    ticketeb.setColor(new Color(149, 0, 255));
                    ticketeb.setThumbnail(event.getUser().getEffectiveAvatarUrl());

                    logeb.setTitle("Clan Bewerbung");
                    logeb.setDescription("<@&966268449955401761>");
                    logeb.addField("Person", event.getMember().getAsMention(), true);
                    logeb.addField("Datum", formatter.format(date), true);
                    logeb.addField("", "", true);
                }
                default -> {
                }
            }

            Guild guild = event.getGuild();

            // complete() waits for the channel to exist, so its ID is known for the reply link,
            // the stored map key and the log link. The overrides hide the channel from everyone
            // except the creator and the role with that ID.
            TextChannel textChannel = guild.createTextChannel(ChannelName, guild.getCategoryById("966268450689396801"))
                    .addPermissionOverride (event.getMember (), EnumSet.of(Permission.VIEW_CHANNEL), null)// Benutzter erhält den zugang zum Ticket
                    .addPermissionOverride (guild.getPublicRole (), null, EnumSet.of(Permission.VIEW_CHANNEL))// Keiner außer der erstellerhält den zugang
                    .addPermissionOverride (guild.getRoleById ("966268450215456848"), EnumSet.of(Permission.VIEW_CHANNEL), null)//Supporter rolle erhält zugang

                    .complete ();

            // Ephemeral, so only the creator sees the confirmation. The link button points to the
            // channel URL built from the guild and channel IDs.
            event.reply("Dir wurde ein Ticket erstellt " + event.getMember().getUser().getAsMention()).setEphemeral(true).addActionRow(Button.link("https://discord.com/channels/"+textChannel.getGuild().getId()+"/"+textChannel.getId(),textChannel.getName())).queue();
            // Re-sets the panel message with the same embeds and a freshly built menu.
            event.getInteraction().getMessage().editMessageEmbeds(image.build(), createTicket.build()).setActionRow(Ticket()).queue();
            // Stored before the ticket message is queued, so a claim on that message finds its
            // builder.
            tickets.put(textChannel, ticketeb);
            textChannel.sendMessageEmbeds(image.build(),ticketeb.build()).setActionRow(buttons).queue();
            Button link = Button.link ("https://discord.com/channels/" + textChannel.getGuild ().getId () + "/" + textChannel.getId (), textChannel.getName ());
            // Posts the log embed with a link to the new channel in the channel with that ID.
            guild.getTextChannelById("994975793065234443").sendMessageEmbeds(logeb.build()).setActionRow(link).queue();
            }
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Applies to both buttons, so a ticket creator without the moderate-members permission can
        // neither claim nor close.
        if(!event.getMember().hasPermission(Permission.MODERATE_MEMBERS)){
                event.reply("Du hast keine Berechtigung, das zu benutzen").setEphemeral(true).queue();
                return;
        }
        switch(event.getButton().getId()){
            case "claimticket"-> {
                Button closeTicket = Button.danger("closeticket", "Close");
                Button claimTicket = Button.success("claimticket", "Claim").asDisabled();
                // An empty map, or no builder for this channel below, ends the claim with an
                // ephemeral error reply.
                if(tickets.size() == 0){
                    event.getInteraction().reply("Keine verbindung zum server").setEphemeral(true).queue();
                    return;
                }

                EmbedBuilder ebTicket = tickets.get(event.getInteraction().getChannel());
                if(ebTicket == null){
                    event.getInteraction().reply("Keine verbindung zum server").setEphemeral(true).queue();
                    return;
                }
                // Removing the entry makes a second claim in the same channel hit the null branch
                // above.
                tickets.remove(event.getInteraction().getChannel());
                System.out.println(tickets);

                // Feld "Supporter" durch den claimenden Nutzer ersetzen
                ebTicket.getFields().remove(2);
                // Fields go from [Thema, Ersteller, Supporter "Niemand"] to [Thema, Ersteller,
                // Supporter <claimer>], so the order is kept.
                MessageEmbed clmTkt = ebTicket.addField ("Supporter", event.getInteraction ().getUser ().getAsMention(), false).build();

                // Edits the message holding the button, swapping in the updated embed and a
                // disabled claim button while keeping close active.
                event.deferEdit().setEmbeds(image.build(),clmTkt).setActionRow(closeTicket, claimTicket).queue();
            }
            case"closeticket"->{
                event.getInteraction().getButton().asDisabled();
                // Deletion is scheduled five seconds out, and the ephemeral notice below is sent
                // right away.
                event.getInteraction().getChannel().delete().queueAfter(5,TimeUnit.SECONDS);
                event.reply("Das Ticket schließt sich 5 Sekunden").setEphemeral(true).queue();
            }
            default -> {
            }
        }
    }
}
