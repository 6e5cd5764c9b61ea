/*
 * Holds one static map, shared by every listener, from a key object to a tournament manager.
 */
package de.elretor.turneyApplication;

import java.util.HashMap;

public class Tournament {

    public static HashMap<Object, TourneyManager> tournaments = new HashMap<>();


}
