/*
 * Builds the "app_info" section of a JSON report. collect creates a fresh object, has the app
 * details and app environment collectors fill it in that order, then stores it on the caller's
 * JSON. One shared instance comes from the lazy holder, and the private constructor stops other
 * instances.
 */
package sdk.insert.io.information.collectors

import org.json.JSONObject
import sdk.insert.io.information.collectors.application.AppDetailsCollector
import sdk.insert.io.information.collectors.application.AppEnvironmentCollector
import sdk.insert.io.utilities.JsonUtils

internal class ApplicationInfoCollector private constructor() : BaseInfoCollector() {

    private val collectors: Array<BaseInfoCollector> = arrayOf(
        AppDetailsCollector(), AppEnvironmentCollector()
    )

    override fun collect(json: JSONObject) { JsonUtils.put(json, "app_info", buildInfo()) }

    private fun buildInfo(): JSONObject {
        val subJson = JSONObject()

        for (ic in this.collectors) ic.collectInto(subJson)

        return subJson
    }

    companion object {
        val instance: ApplicationInfoCollector by lazy { Holder.instance }
    }

    private object Holder {
        val instance = ApplicationInfoCollector()
    }
}
