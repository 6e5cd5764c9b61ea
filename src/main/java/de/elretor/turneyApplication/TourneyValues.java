/*
 * Shared constants for the tournament bot: an embed color, the German registration title and text,
 * the three registration buttons and error texts used when no tournament exists.
 */
package de.elretor.turneyApplication;

import java.awt.Color;

import net.dv8tion.jda.api.interactions.components.buttons.Button;

public interface TourneyValues {
    /**
     * The single int is a packed RGB value, so 255 is pure blue.
     */
    final Color color = new Color(255);
    final String MainDescription = "Klicke auf den Button unter dieser Nachricht, um dich für das Turnier anzumelden, und schreibe deinen Ingame-Namen und den dienes meats in das Feld.\n Um dich wieder abzumelden, klicke auf den Button 'Abmelden'.";
    final String MainTitle = "Anmeldung";
    /**
     * The button ids are what the button listener compares against, so renaming one breaks its
     * handler.
     */
    final Button anmelden = Button.success("anmelden", "Anmelden");
    final Button abmelden = Button.danger("abmelden", "Abmelden");
    final Button infos = Button.secondary("infos", "Informationen");
    final String FehlerTabelle = "FehlerCode 404: Aufgrund eines Serverabsturzes konnte keine Verbindung zur Datenbank hergestellt werden.\n";
    /**
     * Sent ephemerally by the listener when no tournament is stored for it.
     */
    final String BotFehler1 = "Der Bot hat Verbindungsprobleme. Aus diesem Grund kannst du dich nicht anmelden.\n(FehlerCode: 404)";
    final String BotFehler2 = "";
}
