package app.theme.sdk.core.config;

/**
 * False until set; Analytics reads it only in updateConsent().
 */
public class PrivacyConfig {

    /**
     * The user's answer to the privacy dialog.
     */
    public static boolean privacyAgreed;
}
