/*
 * Posts a help embed with a two-option select menu when a message's text matches a fixed keyword.
 * On each pick from that menu, it rewrites the menu message and answers with a private embed that
 * deletes itself shortly after. onMessageReceived handles the keyword, menu() builds the menu both
 * handlers attach, and onSelectMenuInteraction matches the id "menu" and the option value. The
 * same help embed is built in three places, so its text has to be kept in step by hand.
 */
package Belmero;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.component.SelectMenuInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.selections.SelectMenu;

public class commands extends ListenerAdapter {

	
	public void onMessageReceived(MessageReceivedEvent event) {
		// getContentStripped drops markdown, so a bold or italic keyword still matches.
		// Locale.ROOT keeps lower-casing the same whatever the JVM's default locale is, for
		// example under Turkish rules for i.
		if (event.getMessage().getContentStripped().toLowerCase(Locale.ROOT).equals("befehö")) {
			
			EmbedBuilder embed1 = new EmbedBuilder();
			embed1.setColor(0x1D00B0);
			embed1.setTitle("🔧 | **Bot Commands auf Shape**");
			embed1.setDescription("In diesem Kanal findest du alle wichtigen Dinge,\n"
					+ "die du wissen musst, um unsere Bots bedienen zu\n"
					+ "können!\n"
					+ "\u200e\n"
					+ "Klicke dazu einfach auf das Menü unter dieser\n"
					+ "Nachricht!\n");
			embed1.setThumbnail("https://cdn.discordapp.com/attachments/880725442481520660/909046499344793610/giphy_1.gif");
			
			// asTextChannel throws if the message came from a channel that is not a text channel,
			// so the keyword only works in text channels.
			event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(), embed1.build())
			.setActionRow(menu())
			.queue();

			// This new message carries the menu that later drives onSelectMenuInteraction.
			event.getChannel()
			.sendMessageEmbeds(embed1.build())
				.setActionRow(menu()).queue();
			
		}
	}
	
	
	
	/**
	 * The values "musik" and "sonstige" must match the switch cases. Any other select menu with
	 * the component id "menu" would also be routed into that handler.
	 */
	private static SelectMenu menu() {
		return SelectMenu.create("menu")
				.setPlaceholder("Wähle hier die Serverinformationen aus.")
				.addOption("Musik", "musik", "klicke hier, um diese commands anzeigen zu lassen !", Emoji.fromFormatted("🎵"))
				.addOption("Sonstige", "sonstige", "klicke hier, um diese commands anzeigen zu lassen !", Emoji.fromFormatted("🗒"))
				.setRequiredRange(1, 1).build();
		
	}
	
	public void onSelectMenuInteraction(SelectMenuInteractionEvent event) {
		if (event.getComponent().getId().equals("menu")) {
			switch (event.getValues().get(0)) {
			case "musik":
				EmbedBuilder embed2 = new EmbedBuilder();
				embed2.setTitle("**Musik Befehle**");
				embed2.setColor(0x1D00B0);
				embed2.setDescription("Hier findest du alle wichtigen Befehle, um unsere Musikbots\n"
						+ " bedienen zu können!\n"
						+ "**Befehle** \n"
						+ "/play\u2003➜\u2003 Spielt einen Song ab \n"
						+ "/pause\u2003➜\u2003 Pausiert den aktuellen Song \n"
						+ "/resume\u2003➜\u2003 Setzt die Wiedergabe des aktuellen Songs");
				
		
				EmbedBuilder embed1 = new EmbedBuilder();
				embed1.setTitle("🔧 | **Bot Commands auf Shape**");
				embed1.setColor(0x1D00B0);
				embed1.setDescription("In diesem Kanal findest du alle wichtigen Dinge,\n"
						+ "die du wissen musst, um unsere Bots bedienen zu\n"
						+ "können!\n"
						+ "\u200e\n"
						+ "Klicke dazu einfach auf das Menü unter dieser\n"
						+ "Nachricht!\n");
				embed1.setThumbnail("https://cdn.discordapp.com/attachments/880725442481520660/909046499344793610/giphy_1.gif");
				
				// Puts the same embed and a freshly built menu back onto the message the menu
				// belongs to. It is queued, so it runs independently of the blocking reply below.
				event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(), embed1.build())
				.setActionRow(menu())
				.queue();
				// complete() blocks until the ephemeral reply is sent, which yields the hook.
				// deleteOriginal then removes that reply after 10 seconds.
				event.replyEmbeds(embed2.build()).setEphemeral(true).complete().deleteOriginal().queueAfter(10, TimeUnit.SECONDS);
				
				// Returning here has the same effect as break, since nothing follows the switch.
				return;
			// Same steps as the music case, but with a placeholder embed; embed3 is another copy
			// of the help embed.
			case "sonstige":
				EmbedBuilder embed20 = new EmbedBuilder();
				embed20.setTitle("Sonstiges"); //embed für select menu "Sonstiges"
				embed20.setDescription("__*Coming Soon*__");
				embed20.setColor(0x1D00B0);
				
				EmbedBuilder embed3 = new EmbedBuilder();
				embed3.setColor(0x1D00B0);
				embed3.setTitle("🔧 | **Bot Commands auf Shape**");
				embed3.setDescription("In diesem Kanal findest du alle wichtigen Dinge,\n"
						+ "die du wissen musst, um unsere Bots bedienen zu\n"
						+ "können!\n"
						+ "\u200e\n"
						+ "Klicke dazu einfach auf das Menü unter dieser\n"
						+ "Nachricht!\n");
				embed3.setThumbnail("https://cdn.discordapp.com/attachments/880725442481520660/909046499344793610/giphy_1.gif");
				
				event.getChannel().asTextChannel().editMessageEmbedsById(event.getMessage().getId(), embed3.build())
				.setActionRow(menu())
				.queue();
				
				// As in the music case, the ten-second delay starts only once the private reply
				// has been sent.
				event.replyEmbeds(embed20.build()).setEphemeral(true).complete().deleteOriginal().queueAfter(10, TimeUnit.SECONDS);
			
				return;
			}
		}
	}
	
}
