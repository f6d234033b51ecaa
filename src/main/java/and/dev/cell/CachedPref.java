/*
 * Pairs a SharedPreferences instance with a map of values, both in public fields that callers read
 * and replace directly; toString joins their text forms with a space for logging.
 */
package and.dev.cell;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Map;

class CachedPref {
    public SharedPreferences prefs;
    public Map<String, ?> map;

    CachedPref(SharedPreferences prefs, Map<String, ?> map) {
        try {
            this.prefs = prefs;
            this.map = map;
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    @NonNull
    @Override
    public String toString() {
        String ret = "";

        try {
            ret = prefs + " " + "" + map;
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }

        return ret;
    }

}
