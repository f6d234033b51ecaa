/*
 * check has an empty body, so calling it with any context, mode and type returns at once and
 * changes nothing.
 */
package and.dev.cell;

import android.content.Context;

public class UpdateService {
    public static void check(Context context, String mode, int type) {
    }

}
