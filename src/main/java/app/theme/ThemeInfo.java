package app.theme;

import java.io.Serializable;

/**
 * The theme a theme-store host opened the page for, and where it came from.
 */
public class ThemeInfo implements Serializable {

    private final String source;

    /**
     * Serializable so it can travel as an intent extra, as with TabThemeActivity.EXTRA_THEME_INFO.
     */
    public ThemeInfo(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
