/*
 * Assigns the member one region role from a select menu with id "region". Each call maps 18 option
 * values to guild roles, looks up the first selected value, returns silently when it is not a key,
 * queues removal of every region role the member holds and then the add of the chosen one, and
 * sends an ephemeral embed naming the new role. The map is rebuilt per event, and no state is
 * shared with the age or gender listeners.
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

public class RegionRoles extends ListenerAdapter {

    public void onSelectMenuInteraction(SelectMenuInteractionEvent event) {
        // Only events from this menu id are handled; the age and gender menus fall through here.
        if (event.getComponent().getId().equals("region")) {
            Member m = event.getMember();
            // The roles are captured before any request is queued, so the removal loop works on
            // the member's roles as they stood at selection time.
            List<Role> roleList = m.getRoles();
            // Each key must equal a menu option value exactly, umlaut included, as in
            // "badenwürttemberg"; a spelling that differs only in case or accent is treated as
            // unknown.
            HashMap<String, Role> roles = new HashMap<>();
            roles.put("schweiz", event.getGuild().getRoleById("992504586764034168"));
            roles.put("osterreich", event.getGuild().getRoleById("992504681660174387"));
            roles.put("badenwürttemberg", event.getGuild().getRoleById("992504794851840100"));
            roles.put("bayern", event.getGuild().getRoleById("992504900514762812"));
            roles.put("berlin", event.getGuild().getRoleById("992504982731509850"));
            roles.put("brandenburg", event.getGuild().getRoleById("992505101258334398"));
            roles.put("bremen", event.getGuild().getRoleById("992505203473522828"));
            roles.put("hamburg", event.getGuild().getRoleById("992505276504735765"));
            roles.put("hessen", event.getGuild().getRoleById("992505361305178172"));
            roles.put("mecklenburgvorpommern", event.getGuild().getRoleById("992505450408972309"));
            roles.put("niedersachsen", event.getGuild().getRoleById("992505534831931542"));
            roles.put("nordrheinwestfalen", event.getGuild().getRoleById("992505637483315270"));
            roles.put("rheinlandpfalz", event.getGuild().getRoleById("992505731905499246"));
            roles.put("saarland", event.getGuild().getRoleById("992505819771965441"));
            roles.put("sachsen", event.getGuild().getRoleById("992505890966093945"));
            roles.put("sachsenanhalt", event.getGuild().getRoleById("992506034478391398"));
            roles.put("schleswigholstein", event.getGuild().getRoleById("992506122814619730"));
            roles.put("thuringen", event.getGuild().getRoleById("992506197154480138"));
            // Example: "bayern" is a key and passes; "Bayern" is not, so the method returns
            // without changing roles or replying.
            if(!event.getValues().isEmpty()) {
                if(!(roles.containsKey(event.getValues().get(0)))) return;
            }
            // remove any previously chosen role of this group
            for (Role r : roles.values()) {
                // Example: a member holding "berlin" who picks "hamburg" gets "berlin" queued for
                // removal, then "hamburg" queued for adding.
                if (roleList.contains(r)) {
                    event.getGuild().removeRoleFromMember(m, r).queue();
                }
            }
            // Queued after the removals, so this add request follows any removal of the same role.
            event.getGuild().addRoleToMember(m, roles.get(event.getValues().get(0))).queue();
            EmbedBuilder eb = new EmbedBuilder();
            eb.setTitle("Rollen wurden geupdated!");
            eb.setColor(new Color(149, 0, 255));
            eb.setThumbnail("https://cdn.discordapp.com/attachments/930155917180289024/992509491901890650/shapepbaberbesser.png");
            // The field shows the chosen role as a mention.
            eb.addField("Deine aktuelle Region:", roles.get(event.getValues().get(0)).getAsMention(), false);
            event.replyEmbeds(eb.build()).setEphemeral(true).queue();
        }
    }
}
