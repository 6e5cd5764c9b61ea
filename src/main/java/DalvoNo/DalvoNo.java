/*
 * Runs a Discord ticket system as a JDA event listener. A moderator types !setupticket, and a
 * two-embed panel with the select menu from Ticket() is posted to the configured panel channel.
 * Picking a menu option creates a private text channel under the configured category, refreshes
 * the panel message, posts a welcome message with claim and close buttons in the new channel,
 * sends the user an ephemeral link and posts a log entry to the log channel. Button clicks from
 * members with MODERATE_MEMBERS then claim the ticket, or delete its channel after five seconds.
 * The four public string fields are the shared configuration that every handler reads.
 */
package DalvoNo;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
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
import net.dv8tion.jda.api.interactions.components.ItemComponent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.selections.SelectMenu;

import org.jetbrains.annotations.NotNull;

/**
 * JDA only calls the overridden on… methods after an instance is registered as an event listener,
 * and all three handlers share the ID fields below.
 */
public class DalvoNo extends ListenerAdapter {

    /**
     * Snowflake ID of the channel that receives the panel; it is looked up in the guild where
     * !setupticket was typed, so it must belong to that guild.
     */
    public String channel = "966268450689396802";
    /**
     * Snowflake ID of the channel that gets one log embed for each ticket channel created, looked
     * up in the guild of the menu interaction.
     */
    public String logchannel = "994975793065234443";
    /**
     * Role mention markup, used as the description text of every log embed.
     */
    public String team = "<@&966268449955401761>";
    /**
     * Snowflake ID of the category that holds every new ticket channel, resolved with
     * getCategoryById at creation time.
     */
    public String category = "966268450689396801";

    /**
     * Only an exact match after formatting is stripped counts, ignoring case: "!SetupTicket"
     * triggers, "!setupticket now" does not. Members without MODERATE_MEMBERS get no response at
     * all.
     */
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {

        if (event.getMessage().getContentStripped().equalsIgnoreCase("!setupticket")) { //sollte nur das wort "!setupticket" sein, ohne CaseSensitive
            if (event.getMember().hasPermission(Permission.MODERATE_MEMBERS)) {

                // The banner embed goes first and the text panel second, because sendMessageEmbeds
                // shows embeds in argument order.
                EmbedBuilder t = new EmbedBuilder();//panel

                EmbedBuilder ticket = new EmbedBuilder(); //panel


                t.setColor(new Color(0x9500FF));
                t.setImage("https://media.discordapp.net/attachments/985202204837306418/1002889311655559188/Ticket2.png");

                ticket.setColor(new Color(0x9500FF));
                ticket.setTitle(":ticket: \u3023ERSTELLE EIN TICKET !");
                ticket.setDescription("Der Ticket Support ist die erste Anlaufstelle, wenn du Hilfe benötigst, oder das Serverteam kontaktieren möchtest!");
                ticket.setThumbnail("https://media.discordapp.net/attachments/985551183479463998/986627257307115640/icon.png");
                ticket.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");

                // The panel goes to the configured channel, not the one the command was typed in.
                // complete() blocks until the message is sent. The attached menu has custom id
                // "ticket", which is the id that onSelectMenuInteraction checks.
                event.getGuild().getTextChannelById(channel).sendMessageEmbeds(t.build(), ticket.build()).setActionRow(Ticket()).complete();//embedtopic und topic
            }
        }
    }

    /**
     * Only the first selected value is read. The three cases build identical embeds and channels
     * and differ only in how the interaction is answered. A value that matches no case does
     * nothing.
     */
    public void onSelectMenuInteraction(SelectMenuInteractionEvent event) { // One side note is that if you only have one select menu in your embed you can omit the if statement
        if (event.getComponent().getId().equals("ticket")) {
            // The menu from Ticket() keeps JDA's default of one selectable value, so this list
            // holds exactly the chosen option's value string.
            switch (event.getValues().get(0)) {
                case "Ticket" -> {
                    Guild guild = event.getGuild();
                    EmbedBuilder man = new EmbedBuilder();
                    EmbedBuilder topicbild = new EmbedBuilder();
                    topicbild.setColor(new Color(0x9500FF));
                    topicbild.setImage("https://media.discordapp.net/attachments/985202204837306418/1002889311655559188/Ticket2.png");



                    man.setColor(new Color(0x9500FF));
                    // getEffectiveName gives the server nickname when one is set, otherwise the
                    // user name.
                    man.setTitle(event.getMember().getEffectiveName() + "'s Ticket");
                    man.setDescription("Hey" + event.getMember().getAsMention() + " !\n> dein Support Ticket wurde erfolgreich erstellt und ein zuständiges Teammtiglied kontaktiert. Überlege dir am besten schonmal im Voraus, wie du dein Anliegen formulieren möchtest!");
                    man.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");
                    man.setThumbnail(event.getUser().getEffectiveAvatarUrl());
                    // These button ids are the strings that onButtonInteraction compares against.
                    Button cls = Button.danger("closeticket", "close");
                    Button claim = Button.success("claimticket", "claim");
                    // These two embeds repeat the !setupticket panel so the panel message can be
                    // edited back to the same content, with a fresh copy of the menu attached.
                    EmbedBuilder t = new EmbedBuilder();//panel

                    EmbedBuilder ticketpanel = new EmbedBuilder(); //panel


                    t.setColor(new Color(0x9500FF));
                    t.setImage("https://media.discordapp.net/attachments/985202204837306418/1002889311655559188/Ticket2.png");

                    ticketpanel.setColor(new Color(0x9500FF));
                    ticketpanel.setTitle(":ticket: \u3023ERSTELLE EIN TICKET !");
                    ticketpanel.setDescription("Der Ticket Support ist die erste Anlaufstelle, wenn du Hilfe benötigst, oder das Serverteam kontaktieren möchtest!");
                    ticketpanel.setThumbnail("https://media.discordapp.net/attachments/985551183479463998/986627257307115640/icon.png");
                    ticketpanel.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");

                    // The member is granted VIEW_CHANNEL and the public role is denied it, so
                    // regular members cannot see the channel but the creator can. complete()
                    // blocks so that tc exists for the welcome message and the links. For a member
                    // named "Alex" the requested name is "Alexs  Ticket ".
                    TextChannel tc = guild.createTextChannel(event.getMember().getEffectiveName() + "s  Ticket ", guild.getCategoryById(category))
                            .addPermissionOverride(event.getMember(), EnumSet.of(Permission.VIEW_CHANNEL), null)//normale user permissons
                            .addPermissionOverride(guild.getPublicRole(), null, EnumSet.of(Permission.VIEW_CHANNEL))
                            .complete();
                    // Console trace only; nothing else reads it.
                    System.out.println(event.getMember().getEffectiveName() + " hat ein Ticket erstellt ");


                    // Edits the message that carried the menu by its id, through the channel
                    // rather than the interaction. The interaction itself is acknowledged by the
                    // next line.
                    event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(),t.build(),ticketpanel.build()).setActionRow(Ticket()).queue();
                    // This acknowledges the interaction, and Discord accepts only one response per
                    // interaction, so the confirmation below goes out as a follow-up on its hook.
                    event.editSelectMenu(event.getSelectMenu()).queue();
                    // The new channel gets the banner followed by the personal welcome embed, with
                    // claim listed before close in one action row.
                    tc.sendMessageEmbeds(topicbild.build(), man.build()).setActionRow(claim, cls).queue();
                    event.getHook().sendMessage("Dir wurde ein Ticket erstellt " + event.getMember().getUser().getAsMention()).setEphemeral(true).addActionRow(Button.link("https://discord.com/channels/" + tc.getGuild().getId() + "/" + tc.getId(), tc.getName())).queue();
                    {
                        // The log block builds its own formatter and timestamp. The pattern
                        // renders day.month.year hours:minutes:seconds on a 24-hour clock in the
                        // JVM's default time zone.
                        EmbedBuilder eb = new EmbedBuilder();
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        Date date = new Date();

                        eb.setColor(new Color(0x9500FF));
                        eb.setTitle("Ticket System");
                        eb.setDescription(team);
                        // Inline fields sit side by side, so the member mention and the date
                        // appear in one row.
                        eb.addField("Person", event.getMember().getAsMention(), true);
                        eb.addField("Datum",formatter.format(date),true);
                        // A blank inline field takes the third inline slot of that row.
                        eb.addField("","",true);
                        // Same jump-link format as the ephemeral reply, so staff can open the new
                        // channel straight from the log.
                        Button t4 = Button.link("https://discord.com/channels/" + tc.getGuild().getId() + "/" + tc.getId(), tc.getName());
                        // The log channel is looked up in the interaction's guild, so logchannel
                        // must belong to that guild.
                        guild.getTextChannelById(logchannel).sendMessageEmbeds(eb.build()).setActionRow(t4).queue();
                    }
                }

                // Builds the same embeds, channel and log entry as "Ticket", but answers with
                // event.reply as the only interaction response instead of editSelectMenu plus a
                // hook follow-up.
                case "Melden" -> {
                    Guild guild = event.getGuild();
                    EmbedBuilder man = new EmbedBuilder();
                    EmbedBuilder topicbild = new EmbedBuilder();
                    topicbild.setColor(new Color(0x9500FF));
                    topicbild.setImage("https://media.discordapp.net/attachments/985202204837306418/1002889311655559188/Ticket2.png");



                    man.setColor(new Color(0x9500FF));
                    man.setTitle(event.getMember().getEffectiveName() + "'s Ticket");
                    man.setDescription("Hey" + event.getMember().getAsMention() + " !\n> dein Support Ticket wurde erfolgreich erstellt und ein zuständiges Teammtiglied kontaktiert. Überlege dir am besten schonmal im Voraus, wie du dein Anliegen formulieren möchtest!");
                    man.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");
                    man.setThumbnail(event.getUser().getEffectiveAvatarUrl());
                    Button cls = Button.danger("closeticket", "close");
                    Button claim = Button.success("claimticket", "claim");
                    EmbedBuilder t = new EmbedBuilder();//panel

                    EmbedBuilder ticketpanel = new EmbedBuilder(); //panel


                    t.setColor(new Color(0x9500FF));
                    t.setImage("https://media.discordapp.net/attachments/985202204837306418/1002889311655559188/Ticket2.png");

                    ticketpanel.setColor(new Color(0x9500FF));
                    ticketpanel.setTitle(":ticket: \u3023ERSTELLE EIN TICKET !");
                    ticketpanel.setDescription("Der Ticket Support ist die erste Anlaufstelle, wenn du Hilfe benötigst, oder das Serverteam kontaktieren möchtest!");
                    ticketpanel.setThumbnail("https://media.discordapp.net/attachments/985551183479463998/986627257307115640/icon.png");
                    ticketpanel.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");

                    // Same visibility rule as the "Ticket" case: the creator is allowed
                    // VIEW_CHANNEL and the public role is denied it.
                    TextChannel tc = guild.createTextChannel(event.getMember().getEffectiveName() + "s  Ticket ", guild.getCategoryById(category)).addPermissionOverride(event.getMember(), EnumSet.of(Permission.VIEW_CHANNEL), null)//normale user permissons
                            .addPermissionOverride(guild.getPublicRole(), null, EnumSet.of(Permission.VIEW_CHANNEL)).complete();
                    System.out.println(event.getMember().getEffectiveName() + " hat ein Ticket erstellt ");
                    // Resets the panel through the channel. The interaction itself is acknowledged
                    // only by the reply below.
                    event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(),t.build(),ticketpanel.build()).setActionRow(Ticket()).queue();
                    tc.sendMessageEmbeds(topicbild.build(), man.build()).setActionRow(claim, cls).queue();
                    // As the first response to this interaction, the ephemeral reply both
                    // acknowledges it and delivers the jump link.
                    event.reply("Dir wurde ein Ticket erstellt " + event.getMember().getUser().getAsMention()).setEphemeral(true).addActionRow(Button.link("https://discord.com/channels/" + tc.getGuild().getId() + "/" + tc.getId(), tc.getName())).queue();
                    {
                        // The log embed here matches the "Ticket" case apart from the order in
                        // which title and description are set, which does not change the result.
                        EmbedBuilder eb = new EmbedBuilder();
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        Date date = new Date();

                        eb.setColor(new Color(0x9500FF));
                        eb.setDescription(team);
                        eb.setTitle("Ticket System");
                        eb.addField("Person", event.getMember().getAsMention(), true);
                        eb.addField("Datum",formatter.format(date),true);
                        eb.addField("","",true);
                        Button t4 = Button.link("https://discord.com/channels/" + tc.getGuild().getId() + "/" + tc.getId(), tc.getName());
                        guild.getTextChannelById(logchannel).sendMessageEmbeds(eb.build()).setActionRow(t4).queue();
                    }
                }

                // Same flow as "Melden": the channel, panel edit, welcome and log entry are
                // identical, and the interaction is answered with a direct ephemeral reply.
                case "clan" -> {
                    Guild guild = event.getGuild();
                    EmbedBuilder man = new EmbedBuilder();
                    EmbedBuilder topicbild = new EmbedBuilder();
                    topicbild.setColor(new Color(0x9500FF));
                    topicbild.setImage("https://media.discordapp.net/attachments/985202204837306418/1002889311655559188/Ticket2.png");



                    man.setColor(new Color(0x9500FF));
                    man.setTitle(event.getMember().getEffectiveName() + "'s Ticket");
                    man.setDescription("Hey" + event.getMember().getAsMention() + " !\n> dein Support Ticket wurde erfolgreich erstellt und ein zuständiges Teammtiglied kontaktiert. Überlege dir am besten schonmal im Voraus, wie du dein Anliegen formulieren möchtest!");
                    man.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");
                    man.setThumbnail(event.getUser().getEffectiveAvatarUrl());
                    Button cls = Button.danger("closeticket", "close");
                    Button claim = Button.success("claimticket", "claim");
                    EmbedBuilder t = new EmbedBuilder();//panel

                    EmbedBuilder ticketpanel = new EmbedBuilder(); //panel


                    t.setColor(new Color(0x9500FF));
                    t.setImage("https://media.discordapp.net/attachments/985202204837306418/1002889311655559188/Ticket2.png");

                    ticketpanel.setColor(new Color(0x9500FF));
                    ticketpanel.setTitle(":ticket: \u3023ERSTELLE EIN TICKET !");
                    ticketpanel.setDescription("Der Ticket Support ist die erste Anlaufstelle, wenn du Hilfe benötigst, oder das Serverteam kontaktieren möchtest!");
                    ticketpanel.setThumbnail("https://media.discordapp.net/attachments/985551183479463998/986627257307115640/icon.png");
                    ticketpanel.setImage("https://cdn.discordapp.com/attachments/906251556637249547/925055440436477982/auto_faqw.png");

                    // The channel name and permission overrides match the other two cases, so
                    // ticket channels cannot be told apart by type.
                    TextChannel tc = guild.createTextChannel(event.getMember().getEffectiveName() + "s  Ticket ", guild.getCategoryById(category)).addPermissionOverride(event.getMember(), EnumSet.of(Permission.VIEW_CHANNEL), null)//normale user permissons
                            .addPermissionOverride(guild.getPublicRole(), null, EnumSet.of(Permission.VIEW_CHANNEL)).complete();
                    System.out.println(event.getMember().getEffectiveName() + " hat ein Ticket erstellt ");
                    // The panel message gets the same two embeds and a new copy of the menu, as in
                    // the other cases.
                    event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(),t.build(),ticketpanel.build()).setActionRow(Ticket()).queue();
                    tc.sendMessageEmbeds(topicbild.build(), man.build()).setActionRow(claim, cls).queue();
                    // Direct reply again, so this is the single acknowledgement of this
                    // interaction.
                    event.reply("Dir wurde ein Ticket erstellt " + event.getMember().getUser().getAsMention()).setEphemeral(true).addActionRow(Button.link("https://discord.com/channels/" + tc.getGuild().getId() + "/" + tc.getId(), tc.getName())).queue();
                    {
                        EmbedBuilder eb = new EmbedBuilder();
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        Date date = new Date();

                        eb.setColor(new Color(0x9500FF));
                        eb.setDescription(team);
                        eb.setTitle("Ticket System");
                        eb.addField("Person", event.getMember().getAsMention(), true);
                        eb.addField("Datum",formatter.format(date),true);
                        eb.addField("","",true);
                        Button t4 = Button.link("https://discord.com/channels/" + tc.getGuild().getId() + "/" + tc.getId(), tc.getName());
                        // Posts the log entry with the jump-link button to the configured log
                        // channel.
                        guild.getTextChannelById(logchannel).sendMessageEmbeds(eb.build()).setActionRow(t4).queue();
                    }
                }
            }
        }
    }

    /**
     * The four ids are checked in separate if statements, and a button whose id matches none of
     * them is ignored. Each branch requires MODERATE_MEMBERS, and members without it get an
     * ephemeral refusal.
     */
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        if (event.getButton().getId().equals("claimticket")) {
            if (event.getMember().hasPermission(Permission.MODERATE_MEMBERS)) {
                Button cls = Button.danger("closeticket", "Close");
                // The claim button is rebuilt disabled under the same id and placed back in the
                // same order, so it cannot be pressed twice.
                Button claim = Button.success("claimticket", "Claim").asDisabled();
                // deferEdit acknowledges the click and edits the message the button sits on. It
                // replaces the text content and the action row, and the embeds stay as they were.
                event.deferEdit().setActionRow(claim, cls).setContent(event.getMember().getAsMention() + " hat das ticket geclaimt ").queue();

            } else {
                event.reply("Du hast keine Berechtigung, das zu benutzen ").setEphemeral(true).queue();
            }
        }
        if (event.getButton().getId().equals("closeticket")) {
            if (event.getMember().hasPermission(Permission.MODERATE_MEMBERS)) {
                EmbedBuilder ebclose = new EmbedBuilder();
                ebclose.setColor(new Color(0x9500FF));
                ebclose.setTitle("close");
                // Deletion is scheduled five seconds ahead rather than run at once, so the
                // ephemeral reply on the next line is queued while the channel still exists.
                event.getInteraction().getChannel().delete().queueAfter(5, TimeUnit.SECONDS);
                event.reply("Das Ticket schließt sich 5 Sekunden").setEphemeral(true).queue();
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                Date date = new Date();
                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle(":incoming_envelope: Dein Ticket auf " + event.getGuild().getName() + " wurde erfolgreich bearbeitet!");
                eb.setColor(new Color(0x9500FF));
                eb.setDescription(">Da deine Anfrage nun erfolgreich bearbeitet wurde, haben wir dein Ticket nun geschlossen!");
                eb.addField("Details zu diesem Ticket", ":crossed_swords: Geschlossen von: `" + event.getMember().getEffectiveName() + "` \n:clock1030: Uhrzeit: `" + formatter.format(date) + "` \n:pencil: Kategorie: `\uD83D\uDCE8 Normaler Support `", true);
            } else {
                event.reply("Du hast keine Berechtigung, das zu benutzen ").setEphemeral(true).queue();
            }
        }
        // This branch rebuilds the row with close before claim, using the ids "closemelden" and
        // "claimmelden", and disables the claim button.
        if (event.getButton().getId().equals("claimmeldung")) {
            if (event.getMember().hasPermission(Permission.MODERATE_MEMBERS)) {
                Button cls = Button.danger("closemelden", "Close");
                Button claim = Button.success("claimmelden", "Claim").asDisabled();
                event.deferEdit().setActionRow(cls, claim).setContent(event.getMember().getAsMention() + " hat das ticket geclaimt ").queue();

            } else {
                event.reply("Du hast keine Berechtigung, das zu benutzen ").setEphemeral(true).queue();
            }
        }
        // Same scheduled deletion and ephemeral notice as the "closeticket" branch, gated by the
        // same permission.
        if (event.getButton().getId().equals("closemeldung")) {
            if (event.getMember().hasPermission(Permission.MODERATE_MEMBERS)) {
                EmbedBuilder ebclose = new EmbedBuilder();
                ebclose.setColor(new Color(0x9500FF));
                ebclose.setTitle("close");
                event.getInteraction().getChannel().delete().queueAfter(5, TimeUnit.SECONDS);
                event.reply("Das Ticket schließt sich 5 Sekunden").setEphemeral(true).queue();
            } else {
                event.reply("Du hast keine Berechtigung, das zu benutzen ").setEphemeral(true).queue();
            }
        }
    }

    /**
     * Builds a fresh menu on every call with custom id "ticket". The option values "Ticket",
     * "Melden" and "clan" must stay identical to the case labels in onSelectMenuInteraction, since
     * those values are what the handler receives. The labels are only what users see.
     */
    private static SelectMenu Ticket() {
        SelectMenu kl = SelectMenu.create("ticket")// custom id is necessary if you are using an event listener
                .setPlaceholder("Drücke hier um ein Ticket zu erstellen").addOption("Ticket", "Ticket", "Klicke, um diese Option zu wählen!", Emoji.fromFormatted("<:Tiket:989256830196781057>")) // the value is passed to the event and is used to identify the option
                .addOption("Nutzer Melden", "Melden", "Klicke, um diese Option zu wählen!", Emoji.fromFormatted("<:cancel:995736585280696373>"))
                .addOption("Clan Bewerbung", "clan", "Klicke, um diese Option zu wählen!", Emoji.fromFormatted("<:Icons:993514363191300146>"))
                .build();
        return kl;
    }

}
