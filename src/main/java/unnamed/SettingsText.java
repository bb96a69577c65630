package unnamed;

/**
 * The entries of the settings screen: sound on first, as the cursor expects, then sound off.
 */
public class SettingsText {
    public static final String[] options = {"\u97f3\u4e50\u5f00", "\u97f3\u4e50\u5173"};
}
