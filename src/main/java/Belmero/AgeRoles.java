/*
 * Assigns the member one age role from a select menu with id "age". Each call builds a map from
 * option value to guild role, stops if the first chosen value is not a key, strips every age role
 * the member holds, grants the chosen one and confirms with a private embed. Nothing is kept
 * between calls.
 */
package Belmero;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.interaction.component.SelectMenuInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class AgeRoles extends ListenerAdapter {
    public void onSelectMenuInteraction(SelectMenuInteractionEvent event) {
        // Events from other menus fall through untouched, so sibling listeners can handle their
        // own menu ids.
        if (event.getComponent().getId().equals("age")) {
            Member m = event.getMember();
            // This snapshot is taken before any change, and the loop below checks it rather than
            // live state.
            List<Role> roleList = m.getRoles();
            HashMap<String, Role> roles = new HashMap<>();
            roles.put("under18", event.getGuild().getRoleById("984895847940632576"));
            roles.put("18-20", event.getGuild().getRoleById("984895977167142952"));
            roles.put("21-25", event.getGuild().getRoleById("984896191311527996"));
            roles.put("26-30", event.getGuild().getRoleById("984896279949754390"));
            roles.put("over30", event.getGuild().getRoleById("984896542886490133"));
            // Only the first selected value counts; a value that is not a key ends the call with
            // no role change and no reply.
            if(!event.getValues().isEmpty()) {
                if(!(roles.containsKey(event.getValues().get(0)))) return;
            }
            // remove any previously chosen role of this group
            for (Role r : roles.values()) {
                // Example: picking "21-25" while holding "18-20" queues removal of "18-20" and
                // then the add of "21-25".
                if (roleList.contains(r)) {
                    event.getGuild().removeRoleFromMember(m, r).queue();
                }
            }
            event.getGuild().addRoleToMember(m, roles.get(event.getValues().get(0))).queue();

            EmbedBuilder eb = new EmbedBuilder();
            eb.setTitle("Rollen wurden geupdated!");
            eb.setColor(new Color(149, 0, 255));
            eb.setThumbnail("https://cdn.discordapp.com/attachments/990240111042113536/992489380759482478/refresh.png");
            eb.addField("Neues Alter:",roles.get(event.getValues().get(0)).getAsMention(), false);
            // Being ephemeral, the confirmation is shown only to the member who picked.
            event.replyEmbeds(eb.build()).setEphemeral(true).queue();
        }

    }
}
