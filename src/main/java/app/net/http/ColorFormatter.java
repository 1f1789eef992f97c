/*
 * Parses colour text: parseColor turns hex into an int, and parse splits x|y|colour items into
 * integer rows, using parseColor for each third field.
 */
package app.net.http;

import java.util.Locale;

public class ColorFormatter {

    /** x|y|RRGGBB items into {x, y, rgb} rows. */
    public static int[][] parse(String[] items) {
        int[][] rows = new int[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].split("\\|");
            // The item "3|4|#FF0000" gives {3, 4, 0xFF0000}; a missing field throws
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
            rows[i] = new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), parseColor(parts[2])};
        }
        return rows;
    }

    /** RRGGBB hex, with an optional 0x or #. */
    public static int parseColor(String color) {
        // Lower-casing lets an upper-case "0X" prefix be caught too, and trimming comes first, so
        // " #ff0000" parses to 0xFF0000.
        String hex = color.trim().toLowerCase(Locale.ROOT);
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        }
        return Integer.parseInt(hex, 16);
    }
}
