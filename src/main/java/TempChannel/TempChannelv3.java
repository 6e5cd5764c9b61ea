/*
 * Runs temporary voice channels on one guild through JDA events. Joining or moving into a hub
 * voice channel creates a voice channel named after the member and a private settings text channel
 * in the hub's category, then moves the member into the new voice channel. Each pair is tracked
 * per owner in tempChannels, and leave and move events delete it once the voice channel is empty.
 * Buttons in the settings channel open modals whose IDs carry the action and the owner ID, and
 * onModalInteraction applies the submitted value through channel managers and permission
 * overrides. onReady must run initialize first, because the hub and static-channel tables start
 * empty.
 */
package TempChannel;

import Main.Main;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.AudioChannel;
import net.dv8tion.jda.api.entities.Category;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.GuildChannel;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.VoiceChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.events.guild.voice.GuildVoiceJoinEvent;
import net.dv8tion.jda.api.events.guild.voice.GuildVoiceLeaveEvent;
import net.dv8tion.jda.api.events.guild.voice.GuildVoiceMoveEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.Modal;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;

public class TempChannelv3 extends ListenerAdapter {

    //VoiceHubs speichern
    private final HashMap<String, Category> voicehubs = new HashMap<>();
    /**
     * TempChannels speichere die hier
     */
    private final HashMap<User, TempChannel> tempChannels = new HashMap<>();
    //VC IDs, die nicht gelöscht werden
    private final List<String> staticChannels = new ArrayList<>();


    @Override
    public void onReady(ReadyEvent e) {
        // Setup runs once the session is ready, so the guild can be looked up by ID.
        initialize(e.getJDA().getGuildById(Main.guild)); //Server id
    }

    /**
     * Finde den TempChannel anhand seines Einstellungs-Textkanals
     * @param channel       textChannel finden
     * @return              der passende TempChannel oder null
     */
    private TempChannel byTextChannel(TextChannel channel) {
        // Scans every owner's entry and returns the first whose settings channel equals the given
        // one, or null if no temp channel uses it.
        for (Map.Entry<User, TempChannel> entry : tempChannels.entrySet()) {
            if (entry.getValue().settings.equals(channel))
                return entry.getValue();
        }
        return null;
    }

    private void initialize(Guild guild) {

        // The key is the hub voice channel ID that the join and move handlers look up; the value
        // is the category that receives the new channels.
        voicehubs.put("996746933026701333", guild.getCategoryById("966268450819432489")); //Kat ID
        staticChannels.add("1001944488312328285"); //Beitraten VC ID
        staticChannels.add("1037362188375048204");


        // tempChannels starts empty, so any channel left in a hub category would be untracked.
        // Every channel there that is not listed in staticChannels is deleted, so a hub channel
        // inside its own category must be listed there to survive.
        for (Category category : voicehubs.values()) {
            for (GuildChannel channel : category.getChannels())
                if (!staticChannels.contains(channel.getId())) {
                    channel.delete().queue();
                }
        }
    }

    @Override
    //Wenn ein User dem Voice connectet
    public void onGuildVoiceJoin(GuildVoiceJoinEvent e) {
        VoiceChannel vc = (VoiceChannel) e.getChannelJoined();

        // If the joined channel is a tracked temp channel, its mute list decides what happens: a
        // listed member goes through addMuted again, and anyone else goes through removeMuted.
        if (getTempByVoiceChannel(vc) != null) {
            TempChannel temp = getTempByVoiceChannel(vc);

            if(temp.checkMuted(e.getMember())) {
                temp.addMuted(e.getMember());
            }
            else {
                temp.removeMuted(e.getMember());
            }
        }
        // Only hub channels spawn a new temp channel; joining any other channel ends here.
        if (!voicehubs.containsKey(vc.getId())) {
            return;
        }
        createChannel(e.getMember(), e.getGuild(), voicehubs.get(vc.getId()));
    }

    //Wenn der User den Channel verlässt
    @Override
    public void onGuildVoiceLeave(GuildVoiceLeaveEvent e) {
        VoiceChannel vc = (VoiceChannel) e.getChannelLeft();

        // Only a non-static channel under a hub category that is now empty reaches checkChannel;
        // any other channel is left alone.
        if (!voicehubs.values().contains(vc.getParentCategory())) {
            return;
        }
        if (staticChannels.contains(vc.getId())) {
            return;
        }
        if (!vc.getMembers().isEmpty()) {
            return;
        }
        checkChannel(e.getChannelLeft());
    }

    @Override
    public void onGuildVoiceMove(GuildVoiceMoveEvent e) {
        // Move handling covers both sides in order: mute state for the joined temp channel,
        // cleanup of the channel left, then creation if the joined channel is a hub.
        AudioChannel channel = e.getChannelJoined();
        VoiceChannel vc = (VoiceChannel) e.getChannelLeft();


        if (getTempByVoiceChannel((VoiceChannel) channel) != null) {
            TempChannel temp = getTempByVoiceChannel((VoiceChannel) channel);

            if(temp.checkMuted(e.getMember())) {
                temp.addMuted(e.getMember());
            }
            else {
                temp.removeMuted(e.getMember());
            }
        }

        // Unlike onGuildVoiceLeave, emptiness is not checked here; checkChannel checks it itself
        // and returns while members remain.
        if (voicehubs.containsValue(vc.getParentCategory())) {
            if (!staticChannels.contains(vc.getId())) {
                checkChannel(e.getChannelLeft());
            }
        }

        if (!voicehubs.containsKey(channel.getId())) {
            return;
        }
        // Because cleanup runs first, moving the last person out of their own temp channel into a
        // hub removes the old entry before createChannel adds the new one. If the old channel
        // still has members, createChannel replaces the entry instead and deletes the old settings
        // channel.
        createChannel(e.getMember(), e.getGuild(), voicehubs.get(channel.getId()));
    }

    /**
     *Wenn ein Model interagiert
     * model ist ein Dialogfenster
     */
    @Override
    public void onModalInteraction(ModalInteractionEvent e) {
        // Modal IDs have the form tc_<action>_<ownerId>, built in onButtonInteraction. For
        // example, tc_setlimit_123 splits into args[1] = "setlimit" and args[2] = "123", and the
        // user resolved from args[2] is the key into tempChannels.
        if(e.getModalId().startsWith("tc_")) {
            String[] args = e.getModalId().split("_");
            User u = e.getJDA().getUserById(args[2]);

            switch (args[1]) {
                case "setname":
                    // The submitted name gets the same speaker prefix that createChannel uses; the
                    // prefix is three Java chars, so with the field capped at 97 the full name is
                    // at most 100.
                    tempChannels.get(u).voiceChannel.getManager().
                            setName(String.format("🔊・%s", e.getValue("name").getAsString()))
                            .queue();
                    break;

                case "setlimit": {
                    // getNumber yields null for non-numeric text, and then the limit stays as it
                    // was; the field allows one or two characters, so nothing above 99 can be
                    // entered.
                    Integer limit = getNumber(e.getValue("limit").getAsString());
                    if (limit != null)
                        tempChannels.get(u).voiceChannel.getManager()
                                .setUserLimit(limit).queue();
                    break;
                }

                case "setmod":
                    // Moderators are granted sight of the settings text channel, where the owner's
                    // buttons are posted; setunmod sets an explicit deny rather than removing the
                    // override.
                    tempChannels.get(u).settings.upsertPermissionOverride(e.getGuild()
                            .getMemberById(e.getValue("mod").getAsString()))
                            .grant(Permission.VIEW_CHANNEL)
                            .queue();
                    break;
                case "setunmod":
                    tempChannels.get(u).settings.upsertPermissionOverride(e.getGuild()
                                    .getMemberById(e.getValue("unmod").getAsString()))
                            .deny(Permission.VIEW_CHANNEL)
                            .queue();
                    break;
                case "setmute": {
                    // The member is both recorded in the channel's mute list and denied speaking
                    // in the voice channel itself; setunmute reverses both steps.
                    Member muteTarget = e.getGuild().getMemberById(e.getValue("mute").getAsString());
                    tempChannels.get(u).addMuted(muteTarget);
                    tempChannels.get(u).voiceChannel.upsertPermissionOverride(muteTarget)
                            .deny(Permission.VOICE_SPEAK)
                            .queue();
                    break;
                }
                case "setunmute": {
                    Member unmuteTarget = e.getGuild().getMemberById(e.getValue("unmute").getAsString());
                    tempChannels.get(u).removeMuted(unmuteTarget);
                    tempChannels.get(u).voiceChannel.upsertPermissionOverride(unmuteTarget)
                            .grant(Permission.VOICE_SPEAK)
                            .queue();
                    break;
                }
                case "setban": {
                    Member m = e.getGuild().getMemberById(e.getValue("ban").getAsString());
                    // Denying connect keeps the member out from now on; a member already inside is
                    // disconnected with kickVoiceMember, which removes them from voice, not from
                    // the guild.
                    tempChannels.get(u).voiceChannel.upsertPermissionOverride(m)
                            .deny(Permission.VOICE_CONNECT)
                            .queue();
                    if (tempChannels.get(u).voiceChannel.getMembers().contains(m))
                        e.getGuild().kickVoiceMember(m).queue();
                    break;
                }
                case "setunban":
                    tempChannels.get(u).voiceChannel.upsertPermissionOverride(e.getGuild()
                                    .getMemberById(e.getValue("unban").getAsString()))
                            .grant(Permission.VOICE_CONNECT)
                            .queue();
                    break;
            }
            // Every tc_ modal is acknowledged here after its changes are queued, including
            // submissions whose action matches no case.
            e.deferEdit().queue();
        }
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent e) {
        // Only messages written by an owner inside that owner's own settings channel are deleted;
        // messages from anyone else, moderators included, stay.
        if (tempChannels.containsKey(e.getAuthor())) {
            TempChannel tempChannel = tempChannels.get(e.getAuthor());

            if (!e.getChannel().equals(tempChannel.settings)) {
                return;
            }
            e.getMessage().delete().queue();

        }
    }

    /**
     * Returns the parsed value, or null when the text is not a valid int, for example "ab" or
     * "5x", so callers must check for null.
     */
    public Integer getNumber(String number) {
        try{
           return Integer.valueOf(number);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent e) {
        // The component ID is split on underscores and the second part is the action:
        // tempchannels_name gives "name" and tempchannels_mod_123 gives "mod". Any owner ID suffix
        // is ignored here.
        if(!e.getComponentId().startsWith("tempchannels_")) return;
        String action = e.getComponentId().split("_")[1];

        // The clicker must own some temp channel, and the channel acted on is the one whose
        // settings channel the button sits in, found by byTextChannel. If no tracked settings
        // channel matches, tc is null and nothing happens.
        if (!tempChannels.containsKey(e.getMember().getUser())) {
            return;
        }
        TempChannel tc = byTextChannel(e.getChannel().asTextChannel());
        if (tc == null) return;
        switch (action) {
            case "name":
                // A length of 1 to 97 leaves room for the prefix added when the modal is handled.
                TextInput nameField = TextInput.create("name", "Kanalname", TextInputStyle.SHORT)
                        .setRequiredRange(1,97)
                        .setPlaceholder("Name-setzen")
                        .build();

                Modal nameModal = Modal.create("tc_setname_" + tc.owner.getId(), "Name setzen")
                        .addActionRow(nameField)
                        .build();

                e.replyModal(nameModal).queue();
                break;
            case "limit":
                TextInput limitField = TextInput.create("limit", "userlimit", TextInputStyle.SHORT)
                        .setRequiredRange(1,2)
                        .setPlaceholder("0-99")
                        .build();

                Modal limitModal = Modal.create("tc_setlimit_" + tc.owner.getId(), "Limit setzen")
                        .addActionRow(limitField)
                        .build();
                e.replyModal(limitModal).queue();
                break;
            case "kanal":
                EmbedBuilder kanalEmbed = new EmbedBuilder();
                kanalEmbed.setTitle("Sprachkanal");
                kanalEmbed.setDescription("Konfiguriere deinen Sprachkanal nach deinen Bedürfnissen und verwende benutzerdefinierte Einstellungen");
                kanalEmbed.setImage("https://cdn.discordapp.com/attachments/985551183479463998/986627378417655858/auto_faqw.png");
                kanalEmbed.setColor(new Color(149, 0, 255));
                // Opens a management panel that only the clicker sees. Its button IDs carry the
                // owner ID, and clicks come back into this method through the second ID part.
                e.replyEmbeds(kanalEmbed.build())
                        .addActionRow(
                                Button.secondary("tempchannels_modein_" + tc.owner.getId(), "Moderator"),
                                Button.secondary("tempchannels_mod_" + tc.owner.getId(), "Füge einen Moderator hinzu!").withEmoji(Emoji.fromFormatted("<:mod:997151138270941184>")),
                                Button.secondary("tempchannels_unmod_" + tc.owner.getId(), "Moderator entfernen!").withEmoji(Emoji.fromFormatted("<:mod:997151138270941184>"))
                        )
                        .addActionRow(
                                Button.secondary("tempchannels_mute_" + tc.owner.getId(), "Mute einen nutzer IN ARBEIT").withEmoji(Emoji.fromFormatted("<:mute:1008418295344545853>")),
                                Button.secondary("tempchannels_unmute_" + tc.owner.getId(), "Entmute einen nutzer IN ARBEIT").withEmoji(Emoji.fromFormatted("<:mute:1008418295344545853>"))
                        )
                        .addActionRow(
                                Button.secondary("tempchannels_ban_" + tc.owner.getId(), "Bane einen nutzer!").withEmoji(Emoji.fromFormatted("<:BannHammer:993511795773947945>")),
                                Button.secondary("tempchannels_unban_" + tc.owner.getId(), "Entbanne einen nutzer").withEmoji(Emoji.fromFormatted("<:BannHammer:993511795773947945>"))
                        )
                        .setEphemeral(true)
                        .queue();

                break;
            case "modein":
                EmbedBuilder modeinEmbed = new EmbedBuilder();
                modeinEmbed.setTitle("test");
                modeinEmbed.setDescription("Konfiguriere deinen Sprachkanal nach deinen Bedürfnissen und verwende benutzerdefinierte Einstellungen");
                modeinEmbed.setImage("https://cdn.discordapp.com/attachments/985551183479463998/986627378417655858/auto_faqw.png");
                modeinEmbed.setColor(new Color(149, 0, 255));
                // Unlike the kanal panel, this reply is not ephemeral, and its single button leads
                // back to this same modein case.
                e.replyEmbeds(modeinEmbed.build())
                        .addActionRow(
                                Button.secondary("tempchannels_modein_" + tc.owner.getId(), "Moderator")
                        )
                        .queue();
                break;
            case "mod":
                // The ID fields here and in the unmod, mute, unmute, ban and unban cases accept 1
                // to 24 characters; the value is resolved with getMemberById when the modal is
                // submitted.
                TextInput modField = TextInput.create("mod", "Moderator hinzufügen!", TextInputStyle.SHORT)
                        .setRequiredRange(1,24)
                        .setPlaceholder("Gebe die id des users ein")
                        .build();
                Modal modModal = Modal.create("tc_setmod_" + tc.owner.getId(), "Moderator hinzufügen!")
                        .addActionRow(modField)
                        .build();
                e.replyModal(modModal).queue();
                break;
                case "unmod":
                TextInput unmodField = TextInput.create("unmod", "Moderator entfernen!", TextInputStyle.SHORT)
                        .setRequiredRange(1,24)
                        .setPlaceholder("Gebe die id des users ein")
                        .build();
                Modal unmodModal = Modal.create("tc_setunmod_" + tc.owner.getId(), "Moderator entfernen!")
                        .addActionRow(unmodField)
                        .build();
                e.replyModal(unmodModal).queue();
                break;
            case "mute":
                TextInput muteField = TextInput.create("mute", "Mute einen nutzer!", TextInputStyle.SHORT)
                        .setRequiredRange(1,24)
                        .setPlaceholder("Gebe die id des users ein")
                        .build();
                Modal muteModal = Modal.create("tc_setmute_" + tc.owner.getId(), "Mute einen nutzer!")
                        .addActionRow(muteField)
                        .build();
                e.replyModal(muteModal).queue();
                break;
            case "unmute":
                TextInput unmuteField = TextInput.create("unmute", "Entmute einen nutzer!", TextInputStyle.SHORT)
                        .setRequiredRange(1,24)
                        .setPlaceholder("Gebe die id des users ein")
                        .build();
                Modal unmuteModal = Modal.create("tc_setunmute_" + tc.owner.getId(), "Entmute einen nutzer!")
                        .addActionRow(unmuteField)
                        .build();
                e.replyModal(unmuteModal).queue();
                break;
            case "ban":
                TextInput banField = TextInput.create("ban", "Bane einen nutzer!", TextInputStyle.SHORT)
                        .setRequiredRange(1,24)
                        .setPlaceholder("Gebe die id des users ein")
                        .build();
                Modal banModal = Modal.create("tc_setban_" + tc.owner.getId(), "Bane einen nutzer!")
                        .addActionRow(banField)
                        .build();
                e.replyModal(banModal).queue();
                break;
            case "unban":
                TextInput unbanField = TextInput.create("unban", "Entbanne einen nutzer!", TextInputStyle.SHORT)
                        .setRequiredRange(1,24)
                        .setPlaceholder("Gebe die id des users ein")
                        .build();
                Modal unbanModal = Modal.create("tc_setunban_" + tc.owner.getId(), "Entbanne einen nutzer!")
                        .addActionRow(unbanField)
                        .build();
                e.replyModal(unbanModal).queue();
                break;
        }
    }

    /**
     * Channel wird gemacht
     * @param member gibt man an wenn er einem Sprachkanal beitritt
     * @param guild Guild
     * @param category einsprungsort
     *
     */
    public void createChannel(Member member, Guild guild, Category category) {
        // complete() blocks until the voice channel exists, because the move and the TempChannel
        // both need the created object.
        VoiceChannel voiceChannel = category.createVoiceChannel("🔊・" + member.getUser().getName())
                .complete();
        member.getGuild().moveVoiceMember(member, voiceChannel).queue();

        TempChannel channel = new TempChannel(member.getUser(), voiceChannel);
        // The settings channel is hidden from the public role and shown to the owner. It is also
        // created synchronously, so it is set before the entry goes into tempChannels.
        channel.settings = category.createTextChannel("⚙・Einstellungen")
                        .addPermissionOverride(guild.getPublicRole(), null, EnumSet.of(Permission.VIEW_CHANNEL))
                        .addPermissionOverride(member, EnumSet.of(Permission.VIEW_CHANNEL), null)
                .complete();
        // An older channel of the owner keeps its voice channel until it is empty, but its settings go now.
        TempChannel older = tempChannels.put(member.getUser(), channel);
        if (older != null) {
            older.settings.delete().queue();
        }

        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(new Color(149, 0, 255));
        eb.setTitle("Sprachkanal");
        eb.setDescription("In diesem Menü kannst du Einstellungen an deinem eigenen temporären Sprachkanal vornehmen");
        eb.setImage("https://cdn.discordapp.com/attachments/985551183479463998/986627378417655858/auto_faqw.png");

        // These three buttons carry no owner ID; onButtonInteraction finds the temp channel from
        // the text channel they are posted in.
        channel.settings.sendMessageEmbeds(eb.build())
                .setActionRow(
                        Button.secondary("tempchannels_name", "Name ändern").withEmoji(Emoji.fromFormatted("<:mem:996499914773233744>")),
                        Button.secondary("tempchannels_limit", "Limit setzen").withEmoji(Emoji.fromFormatted("<:mem:996499914773233744>")),
                        Button.primary("tempchannels_kanal", "Kanal verwalten")
                )
                .queue();
    }

    /**
     * Nachsehen ob der Channel leer ist und ihn dann löschen
     * @param audioChannel der channel
     */
    public void checkChannel(AudioChannel audioChannel) {
        // Returns while anyone is still connected. Otherwise it deletes the voice channel and, if
        // it is an owner's current temp channel, also that channel's settings channel and map
        // entry.
        if (!audioChannel.getMembers().isEmpty()) return;
        audioChannel.delete().queue();

        // A voice channel whose entry was replaced by a newer one for the same owner is no longer
        // in tempChannels, so only the voice channel is deleted here; createChannel already
        // deleted its settings channel.
        TempChannel channel = getTempByVoiceChannel((VoiceChannel) audioChannel);
        if (channel != null) {
            channel.settings.delete().queue();
            tempChannels.remove(channel.owner);
        }
    }

    //Finde den TempChannel anhand seines Sprachkanals
    public TempChannel getTempByVoiceChannel(VoiceChannel channel) {
        // Scans every entry; returns null when the voice channel is not a tracked temp channel,
        // such as a hub or static channel.
        for(Map.Entry<User, TempChannel> entry : tempChannels.entrySet()) {
            if(entry.getValue().voiceChannel.equals(channel)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
