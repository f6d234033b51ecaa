/*
 * Builds the section named by sectionName in a JSON report. buildDeviceInfo starts a fresh object
 * with the device id, its id type and the current locale. It then lets the hardware, system,
 * display and network collectors add their fields in that order. One shared instance comes from a
 * lazy holder.
 */
package sdk.insert.io.information.collectors

import org.json.JSONObject
import sdk.insert.io.information.collectors.device.DeviceDisplayCollector
import sdk.insert.io.information.collectors.device.DeviceHardwareCollector
import sdk.insert.io.information.collectors.device.DeviceInfoKeys
import sdk.insert.io.information.collectors.device.DeviceNetworkCollector
import sdk.insert.io.information.collectors.device.DeviceSystemCollector
import sdk.insert.io.utilities.DeviceIdUtils
import sdk.insert.io.utilities.ErrorReporter
import sdk.insert.io.utilities.JsonUtils

internal class DeviceInfoCollector private constructor() : BaseInfoCollector() {

    private val collectors: Array<BaseInfoCollector> = arrayOf(
        DeviceHardwareCollector(),
        DeviceSystemCollector(),
        DeviceDisplayCollector(),
        DeviceNetworkCollector()
    )

    override fun collect(json: JSONObject) {
        JsonUtils.put(json, sectionName, buildDeviceInfo())
    }

    private fun buildDeviceInfo(): JSONObject {
        var deviceId: String? = DeviceIdUtils.getDeviceId()
        val devInfo = JSONObject()

        // When no device id is available, the error is reported and the literal "ERROR" is stored
        // instead, so the section is still written.
        if (deviceId == null) {
            ErrorReporter.report(IllegalStateException("Cannot get device id!"))
            deviceId = "ERROR"
        }

        JsonUtils.put(devInfo, DeviceInfoKeys.deviceIdKey(), deviceId)
        JsonUtils.put(devInfo, DeviceInfoKeys.deviceIdTypeKey(), "UUID")
        // The locale is the toString form of the current resource configuration's locale and needs
        // a non-null application context.
        JsonUtils.put(devInfo, DeviceInfoKeys.localeKey(), context!!.resources.configuration.locale.toString())

        // run over all the collectors
        for (ic in this.collectors) ic.collectInto(devInfo)

        return devInfo
    }

    companion object {

        /**
         * Key under which the whole section is stored; only this class can change it.
         */
        var sectionName = "device_info"
            private set

        val instance: DeviceInfoCollector by lazy { Holder.instance }
    }

    private object Holder {
        val instance = DeviceInfoCollector()
    }
}
