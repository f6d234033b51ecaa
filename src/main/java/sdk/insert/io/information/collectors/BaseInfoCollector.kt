/*
 * Base for collectors that write fields into a JSON object. Callers use collectInto, which first
 * checks that the SDK instance exists and caches the package name, then runs the subclass's
 * collect on the same object. If the SDK instance is missing, it throws IllegalStateException
 * before any field is written.
 */
package sdk.insert.io.information.collectors

import android.content.Context
import org.json.JSONObject
import sdk.insert.io.Insert
import sdk.insert.io.logging.InsertLogger

internal abstract class BaseInfoCollector {

    /**
     * Read from the application on every access rather than stored.
     */
    val context: Context?
        get() = Insert.getApplication()
                .applicationContext

    var packageName = ""
        private set
    private var initialized: Boolean = false

    protected abstract fun collect(json: JSONObject)

    fun collectInto(json: JSONObject) {
        initPackageName()
        collect(json)
    }

    private fun initPackageName() {
        if (Insert.getInstance() == null) {
            InsertLogger.w("Insert is null!")
            throw IllegalStateException("Insert SDK is null.")
        }
        // Nothing to do once the package name has been read
        if (context != null && initialized) return
        // Only the first call with a context gets here to store the package name; later calls
        // return early above.
        packageName = context!!.applicationInfo.packageName
        initialized = true
    }
}
