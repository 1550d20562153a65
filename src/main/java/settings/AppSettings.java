package settings;

/**
 * Switches of the radar link, changed on AppParaSettingActivity: {@code verifyEnabled} checks the
 * checksum of received frames, {@code verifyEnabled2} writes a checksum into sent frames.
 */
public class AppSettings {
    public static boolean verifyEnabled = true;
    public static boolean verifyEnabled2 = true;
}
