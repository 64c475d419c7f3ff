package keyboard.detect.entity.types;

/**
 * Package names of the keyboards that can show this theme, in their default order.
 */
public class KeyboardTypes {
    // Nova keyboard
    public static final String KIKA_PACKAGE_PRIMARY = "com.example.nova.keyboard";
    public static final String KIKA_PACKAGE_SECONDARY = "com.example.nova.keyboard.lite";
    // Aero keyboard
    public static final String IKEY_PACKAGE = "com.example.aero.keyboard";
}
