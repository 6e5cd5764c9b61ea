/*
 * Shared embed color from packed RGB value 4, set on new ticket and log embeds.
 */
package DalvoNo;

import java.awt.Color;

public interface SupportValues {
    Color color = new Color(4);
}
