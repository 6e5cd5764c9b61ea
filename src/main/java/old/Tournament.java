package old;

import java.util.HashMap;

/**
 * Each key holds one manager, so a new put from the same listener replaces it.
 */
public class Tournament {

    // keyed by the listener instance that created the tourney
    public static HashMap<Object, TourneyManager> tournaments = new HashMap<>();

}
