package sa.soltetro.tawseelcommon.utils;

public class PhoneUtils {
    /**
     * Example: "+966512345678" and "0512345678" both normalize to "966512345678".
     */
    private static final String PHONE_REGEX = "^(\\+966|966|00966)?(0)?([1-9]\\d{8})$";

    // Normalizes a valid number to the 966XXXXXXXXX form; returns an empty string otherwise.
    public static String validatePhoneNo(String phone) {
        return phone != null && phone.matches(PHONE_REGEX) ? phone.replaceAll(PHONE_REGEX, "966$3") : "";
    }
}
