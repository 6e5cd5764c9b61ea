/*
 * Serves a help panel for the bot's commands through a text command and a select menu. "!commands"
 * posts three prebuilt embeds with a one-choice menu; choosing an option rebuilds that panel
 * message and answers privately with the matching command list, which is deleted after a delay.
 */
package raltatro;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.component.SelectMenuInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.selections.SelectMenu;

public class Botbefehle extends ListenerAdapter {

    /**
     * The double-brace form builds an anonymous EmbedBuilder subclass whose initializer sets the
     * fields once; these static builders are shared and build() is called on each use.
     */
    private static EmbedBuilder maineb = new EmbedBuilder() {{
        setColor(new Color(149, 0, 255));
        setTitle("\ud83d\udd27 | **Bot Commands auf Icons**");
        setDescription("In diesem Kanal findest du alle wichtigen Dinge,\n" +
                "die du wissen musst, um unsere Bots bedienen zu\n" +
                "können!\n" +
                "\u200e\n" +
                "Klicke dazu einfach auf das Menü unter dieser\n" +
                "Nachricht!\n");
        setImage("https://cdn.discordapp.com/attachments/880725442481520660/905443533824077845/auto_faqw.png");
        setThumbnail("https://cdn.discordapp.com/attachments/985551183479463998/999237951559049337/coding2.gif");
    }};

    /**
     * Image-only embed placed first in both the panel and the private replies.
     */
    private static EmbedBuilder imageeb = new EmbedBuilder(){{
       setImage("https://cdn.discordapp.com/attachments/1000817899918864484/1001866973971488788/Neu6.png");
       setColor(new Color(149, 0, 255));
    }};

    /**
     * Warning banner reused in the panel and in every private reply.
     */
    private static EmbedBuilder deleteb = new EmbedBuilder() {{
        setTitle("\u26a0\ufe0fAlle Nachrichten werden nach 30 Sekunden gelöscht!");
        setColor(new Color(149, 0, 255));
    }};

/**
 * Built fresh on each call; setRequiredRange(1,1) forces exactly one selected value, which the
 * handler relies on when it reads index 0.
 */
private static SelectMenu menu(){

        SelectMenu menu = SelectMenu.create("menu")

                .setPlaceholder("Wähle hier die Serverinformationen aus.")
                .addOption("Musik","musik","klicke hier, um diese commands anzeigen zu lassen !", Emoji.fromFormatted("\uD83C\uDFB5"))
                .addOption("Sonstige","sonstige","klicke hier, um diese commands anzeigen zu lassen !",Emoji.fromFormatted("\uD83D\uDDD2"))
                .setRequiredRange(1,1)
                .build();
        return menu;
}

    @Override
   public void onMessageReceived(MessageReceivedEvent event) {
        // Matches only the whole stripped message "!commands", ignoring case; the menu ID "menu"
        // is what onSelectMenuInteraction checks.
        if (event.getMessage().getContentStripped().toLowerCase(Locale.ROOT).equals("!commands")) {

            event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(),maineb.build()).setActionRow(menu()).queue();
            // Posts the panel: image, main text and deletion warning, with the menu below.
            event.getChannel().sendMessageEmbeds(imageeb.build(), maineb.build(), deleteb.build()).setActionRow(menu()).queue();

        }

    }
    @Override
    public void onSelectMenuInteraction(SelectMenuInteractionEvent event) {
        if (event.getComponent().getId().equals("menu")) {

            // Values other than "musik" and "sonstige" match no case and get no reply.
            switch (event.getValues().get(0)) {
                case "musik":

                    EmbedBuilder embed2 = new EmbedBuilder();
                    embed2.setTitle("**Musik Befehle**");
                    embed2.setColor(new Color(149, 0, 255));
                    embed2.setDescription("Hier findest du alle wichtigen Befehle, um unsere Musikbots\n bedienen zu können!\n" +
                            "**Befehle** \n" +
                            "/play\u2003\u279c\u2003 Spielt einen Song ab \n"+
                            "/pause\u2003\u279c\u2003 Pausiert den aktuellen Song \n" +
                            "/resume\u2003\u279c\u2003 Setzt die Wiedergabe des aktuellen Songs");

                    // Rewrites the panel message with the same embeds and a newly built menu
                    // before replying.
                    event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(),imageeb.build(),maineb.build(), deleteb.build()).setActionRow(menu()).queue();
                    // complete() waits for the ephemeral reply so its interaction hook can delete
                    // it 30 seconds later.
                    event.replyEmbeds(imageeb.build(),embed2.build(),deleteb.build()).setEphemeral(true).complete().setEphemeral(true).deleteOriginal().queueAfter(30, TimeUnit.SECONDS);
                    break;
                case "sonstige":
                    EmbedBuilder embed20 = new EmbedBuilder();
                    embed20.setTitle("Sonstiges");
                    embed20.setDescription("__*Coming Soon*__");
                    embed20.setColor(new Color(149, 0, 255));
                    event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(),imageeb.build(),maineb.build(), deleteb.build()).setActionRow(menu()).queue();
                    // Same flow as the music case, but the private reply is removed after 10
                    // seconds.
                    event.replyEmbeds(imageeb.build(),embed20.build(),deleteb.build()).setEphemeral(true).complete().setEphemeral(true).deleteOriginal().queueAfter(10, TimeUnit.SECONDS);
                    break;
            }
        }
    }
                
}
