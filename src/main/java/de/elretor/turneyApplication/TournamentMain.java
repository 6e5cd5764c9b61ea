/*
 * Runs one tournament's registration through a slash command, buttons, a modal and a text command.
 * "createtourney" builds a TourneyManager, posts its registration embed with three buttons and
 * stores it in Tournament.tournaments under this listener instance; every later button or modal
 * event looks it up under the same key. Button IDs drive a switch that opens the name modal, signs
 * members off, or returns info and member-list files, and the modal submission adds the member.
 * "!ct" empties the shared map, after which each handler that needs a tournament answers with the
 * error text.
 */
package de.elretor.turneyApplication;

import Main.Main;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Channel;
import net.dv8tion.jda.api.entities.ChannelType;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.components.Modal;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;

import org.jetbrains.annotations.NotNull;

public class TournamentMain extends ListenerAdapter {

    @Override
    public void onReady(@NotNull ReadyEvent e) {
        // Registers the command in the guild named by Main.guild with five required options;
        // upsert creates or overwrites it on each ready event.
        e.getJDA().getGuildById(Main.guild).upsertCommand("createtourney", "erstelle ein turnier")
                .addOption(OptionType.STRING, "turniername", "name des turniers", true)
                .addOption(OptionType.STRING, "turnierbeschreibung", "beschreibung des turniers", true)
                .addOption(OptionType.CHANNEL, "setregchannel", "kanal für die anmeldungen", true)
                .addOption(OptionType.CHANNEL, "setlogchannel", "kanal für das log", true)
                .addOption(OptionType.INTEGER, "maxplayers", "maximale spieleranzahl", true)
                .queue();
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        if(event.getInteraction().getName().equals("createtourney")){
            String name = event.getOption("turniername").getAsString();
            String desc = event.getOption("turnierbeschreibung").getAsString();
            Channel regChannel = event.getOption("setregchannel").getAsChannel();
            Channel logChannel = event.getOption("setlogchannel").getAsChannel();
            Integer max = event.getOption("maxplayers").getAsInt();
            // Both channels must be plain text channels because the manager stores them as
            // TextChannel; any other type, such as a voice channel, ends the command here.
            if (logChannel.getType() != ChannelType.TEXT || regChannel.getType() != ChannelType.TEXT) {
                event.reply("Der LogChannel und RegisterChannel muss ein TextChannel sein!").setEphemeral(true).queue();
                return;
            }

            TourneyManager tourneyManager = new TourneyManager(name, desc, event.getMember(), (TextChannel) regChannel, (TextChannel) logChannel, max);

            // The registration embed goes to the channel where the command was run, not to the
            // chosen registration channel, which instead receives one embed per member who joins.
            tourneyManager.sendRegistrationMessage(event.getChannel().asTextChannel());
            event.reply(event.getUser().getAsMention() + " Das Turnier wurde erfolgreich erstellt.")
                    .setEphemeral(true).queue();

            // The key is this listener object, so put overwrites any earlier tournament stored by
            // the same listener.
            Tournament.tournaments.put(this, tourneyManager);
        }
    }

    @Override
    public void onButtonInteraction(@NotNull ButtonInteractionEvent e) {
        // Null before any createtourney or after "!ct"; every case except "fehlercode" checks for
        // that first.
        TourneyManager tourneyManager = Tournament.tournaments.get(this);
        // Button IDs with no matching case pass through the switch without a reply.
        switch (Objects.requireNonNull(e.getButton().getId())) {
            case "anmelden" -> {
                if(tourneyManager == null) {

                    e.reply(TourneyValues.BotFehler1)
                            .addActionRow(Button
                                    .danger("fehlercode", "FehlerCode")
                                    .withEmoji(Emoji.fromFormatted("\u2699\uFE0F")))
                            .setEphemeral(true)
                            .queue();
                    return;
                }
                if(tourneyManager.isJoined(e.getMember())){

                    e.reply("Du bist dem Turnier bereits gejoint!").setEphemeral(true).queue();
                    return;
                }

                // The input ID "ingamename" and the modal ID "namemodal" must match what
                // onModalInteraction reads; the name may be at most 16 characters.
                TextInput ingamename = TextInput.create("ingamename", "Anmelden", TextInputStyle.SHORT)
                        .setPlaceholder("Ingame-Name")
                        .setRequiredRange(0, 16)
                        .build();

                Modal nameModal = Modal.create("namemodal", "Anmelden")
                        .addActionRow(ingamename)
                        .build();

                e.replyModal(nameModal).queue();

            }
            case "abmelden" -> {
                if(tourneyManager == null){
                    e.reply(TourneyValues.BotFehler1)
                            .addActionRow(Button
                                    .danger("fehlercode", "FehlerCode")
                                    .withEmoji(Emoji.fromFormatted("\u2699\uFE0F")))
                            .setEphemeral(true)
                            .queue();
                    return;
                }
                // Logs the departure, deletes the member's registration embed and drops both map
                // entries for the member.
                tourneyManager.deleteMessage(e.getMember());
                e.reply("Du hast dich erfolgreich abgemeldet").setEphemeral(true).queue();
            }
            case "infos" -> {

                if(tourneyManager == null){
                    e.reply(TourneyValues.BotFehler1).setEphemeral(true).queue();
                    return;
                }

                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle("Turnier-anmeldung");
                eb.setColor(TourneyValues.color);
                eb.addField("Spieler anzahl: ", tourneyManager.getJoinedAndMax(), false);
                eb.addField(tourneyManager.tourneyName, tourneyManager.getTourneyDesc(), false);
                eb.setFooter("coded by | DevUser#0000");
                Button link = Button.link("https://tourney-site.example/", "Website");
                Button txt = Button.secondary("txt", "Member Liste");

                e.replyEmbeds(eb.build()).addActionRow(link).addActionRow(txt).setEphemeral(true).queue();
            }

            case "txt" ->{
                if(tourneyManager == null){
                    e.reply(TourneyValues.BotFehler1).setEphemeral(true).queue();
                    return;
                }
                // Attaches a freshly written temporary file listing every joined member with
                // in-game name, tag and ID, plus a button for the short list.
                e.reply(" \u3164 ")
                        .addActionRow(Button.success("simpellist", "Simpel List"))
                        .addFile(tourneyManager.getTourneyMemberTxt())
                        .setEphemeral(true)
                        .queue();
            }

            case "simpellist" ->{
                if(tourneyManager == null){
                    e.reply(TourneyValues.BotFehler1).setEphemeral(true).queue();
                    return;
                }
                // Attaches the short list, one line per member with a ready-made party invite
                // command.
                e.reply(" \u3164 ")
                        .addFile(tourneyManager.getSimpelTourneyMemberTxt())
                        .setEphemeral(true)
                        .queue();
            }
            case "fehlercode" ->{
                // Shows the error table text; this button is attached to the missing-tournament
                // replies of "anmelden" and "abmelden".
                e.reply(TourneyValues.FehlerTabelle)
                        .setEphemeral(true)
                        .queue();
            }
        }
    }

    @Override
    public void onModalInteraction(ModalInteractionEvent e) {
        TourneyManager tourneyManager = Tournament.tournaments.get(this);

        if (e.getModalId().equals("namemodal")) {
            String ingamename = e.getValue("ingamename").getAsString();

            if(tourneyManager == null){
                e.reply(TourneyValues.BotFehler1).setEphemeral(true).queue();
                return;
            }
            // Capacity is checked at submission, not when the modal opens, so a member who opened
            // the form while a place was free can still be turned away.
            if(tourneyManager.isFull()){
                e.reply("Das Turnier ist leider schon voll :(").setEphemeral(true).queue();
                return;
            }

            // Logs the join, posts the registration embed and stores the member with that embed's
            // message ID.
            tourneyManager.addMember(e.getMember(), ingamename);

            // deferEdit acknowledges the modal without posting a reply; the registration embed is
            // the visible result.
            e.deferEdit().queue();
        }
    }

    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {

        // isFromGuild is tested before getMember, which has no member outside a guild; only
        // administrators may clear.
        if(event.getMessage().getContentStripped().equalsIgnoreCase("!ct") && event.isFromGuild() && event.getMember().hasPermission(Permission.ADMINISTRATOR)){
            event.getMessage().delete().queue();
            // Removes every stored tournament, not just this listener's, since the map is static
            // and shared.
            Tournament.tournaments.clear();
            // complete() waits for the sent message so it can be scheduled for deletion five
            // seconds later.
            Message msg = event.getGuildChannel().asTextChannel().sendMessage("Du hast alle Tournaments entfernt!").complete();
            msg.delete().queueAfter(5, TimeUnit.SECONDS);
        }
    }
}
