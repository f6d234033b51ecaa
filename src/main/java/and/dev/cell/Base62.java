package and.dev.cell;

/**
 * Base-62 numbers as the trigger boxes and the server write them: digits 0-9, then A-Z, then a-z,
 * so '0' is zero and "10" is 62. fromBase10 gives no leading zeros; callers pad.
 */
public class Base62 {

    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String fromBase10(int value) {
        if (value < 0) {
            return "-" + fromBase10(-value);
        }
        StringBuilder sb = new StringBuilder();
        do {
            sb.insert(0, DIGITS.charAt(value % 62));
            value /= 62;
        } while (value > 0);
        return sb.toString();
    }

    public static int toBase10(String value) {
        return (int) toBase10Long(value);
    }

    /**
     * A character outside the alphabet throws NumberFormatException.
     */
    public static long toBase10Long(String value) {
        long result = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = DIGITS.indexOf(value.charAt(i));
            if (digit < 0) {
                throw new NumberFormatException("not base 62: " + value);
            }
            result = result * 62 + digit;
        }
        return result;
    }
}
