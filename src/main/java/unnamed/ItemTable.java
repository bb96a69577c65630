package unnamed;

/**
 * Static text tables: link entries as name/url pairs and the matching description texts.
 */
public class ItemTable {
    /** Pairs of strings: entries[i * 2] is a display name, entries[i * 2 + 1] its link url. */
    public static String[] entries = new String[0];
    public static String[] descriptions = new String[] { "" };
}
