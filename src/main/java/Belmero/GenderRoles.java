/*
 * Assigns the member one gender role from a select menu with id "gender". Each call maps the three
 * option values to guild roles, drops unknown values, queues removal of any held role from the map
 * and then the add of the chosen role, and replies privately.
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

public class GenderRoles extends ListenerAdapter {
    public void onSelectMenuInteraction(SelectMenuInteractionEvent event) {
        // Only this menu id is handled; other select menus are left to other listeners.
        if (event.getComponent().getId().equals("gender")) {
            Member m = event.getMember();
            // The roles are read before any change, so the removal loop sees the member's prior
            // state.
            List<Role> roleList = m.getRoles();
            HashMap<String, Role> roles = new HashMap<>();
            roles.put("male", event.getGuild().getRoleById("993223460287426621"));
            roles.put("female", event.getGuild().getRoleById("993223564922732584"));
            roles.put("divers", event.getGuild().getRoleById("993223675065139401"));
            // Keys are matched by exact, case-sensitive string comparison, and only the first
            // selected value is used.
            if(!event.getValues().isEmpty()) {
                if(!(roles.containsKey(event.getValues().get(0)))) return;
            }
            // remove any previously chosen role of this group
            for (Role r : roles.values()) {
                // A member who already holds the chosen role has it queued for removal too, ahead
                // of the add request for the same role.
                if (roleList.contains(r)) {
                    event.getGuild().removeRoleFromMember(m, r).queue();
                }
            }
            event.getGuild().addRoleToMember(m, roles.get(event.getValues().get(0))).queue();

            EmbedBuilder eb = new EmbedBuilder();
            eb.setTitle("Rollen wurden geupdated!");
            eb.setColor(new Color(149, 0, 255));
            eb.setThumbnail("https://cdn.discordapp.com/attachments/967045776603762760/993180101153927218/Young_and_Reckless_5.jpg");
            eb.addField("Dein aktuelles Geschlecht:",roles.get(event.getValues().get(0)).getAsMention(), false);
            // The ephemeral flag keeps the confirmation visible only to the member who chose.
            event.replyEmbeds(eb.build()).setEphemeral(true).queue();
        }
    }
}
