package app.theme.plugin;

/**
 * Process-wide settings in mutable static fields; a change affects only later reads.
 */
public class AppConfig {

    public static boolean ikeyEnabled = false;

    /**
     * The config server; a run points it at its own with -Dconfig.server=URL.
     */
    public static String configServerUrl = System.getProperty("config.server", "http://localhost:8765/");
}
