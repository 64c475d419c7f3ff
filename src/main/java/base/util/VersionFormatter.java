package base.util;

/**
 * The version name shown to users: its first three parts, "7.2.1.4077" gives "7.2.1".
 */
public class VersionFormatter {

    public static String format(String versionName) {
        // split takes a regex, so the dot is escaped. "7.2" has two parts and comes back
        // unchanged. A null name throws.
        String[] parts = versionName.split("\\.");
        if (parts.length <= 3) {
            return versionName;
        }
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
