package and.dev.cell;

import java.net.URLEncoder;

/**
 * Form encoding as PHP's urlencode writes it (UTF-8; letters, digits and "-_." stay, space becomes
 * '+', everything else %XX), so stored text can go straight into a POST body.
 */
public class PHPSafeEncoder {

    public static String encode(String value) {
        try {
            // URLEncoder differs from PHP only in leaving '*' as it is.
            return URLEncoder.encode(value, "UTF-8").replace("*", "%2A");
        } catch (Exception e) {
            ExceptionTracker.log(e);
            return "";
        }
    }

    /**
     * Encodes only the characters that encode never outputs. '%' (and '+') are left alone, because
     * a chunk of an encoded file may start or end inside a "%XX".
     */
    public static String reEncode(String value) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < value.length()) {
            int codePoint = value.codePointAt(i);
            String c = new String(Character.toChars(codePoint));
            sb.append(isSafe(codePoint) || codePoint == '%' || codePoint == '+' ? c : encode(c));
            i += c.length();
        }
        return sb.toString();
    }

    /**
     * True when the text holds only characters that encode outputs.
     */
    public static boolean isEncoded(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!isSafe(c) && c != '%' && c != '+') {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafe(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.';
    }
}
