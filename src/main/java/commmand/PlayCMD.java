/*
 * Message listener that compares each received message with "!play" and does nothing in either
 * case.
 */
package commmand;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class PlayCMD extends ListenerAdapter {
    @Override
    public void onMessageReceived(MessageReceivedEvent e) {
        if (e.getMessage().equals("!play")){

        }
    }
}
