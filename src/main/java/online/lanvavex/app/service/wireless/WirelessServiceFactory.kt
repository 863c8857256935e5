/*
 * Hands out WirelessService implementations by device type, holding one cached instance per type
 * for the current Activity. wirelessService first clears the cache if the Activity has changed. It
 * then maps the device-type string to a Type and returns the cached service for that type if there
 * is one. Otherwise it builds the matching BLE service with the activity and caches it.
 */
package online.lanvavex.app.service.wireless

import android.app.Activity
import online.lanvavex.app.service.wireless.ble.DefaultBleService
import online.lanvavex.app.service.wireless.ble.VectorBleService
import online.lanvavex.app.service.wireless.ble.Vega5BleService

class WirelessServiceFactory {
    enum class Type (val code: String) {
        DEFAULT ("default"),
        VECTOR ("vector"),
        VEGA5 ("vega5"),
        ;
        companion object {
            /**
             * Matching is exact, so wirelessService lowercases the code first, and "Vega5"
             * resolves to VEGA5. Any other code, such as "vega4", falls back to DEFAULT.
             */
            fun type(code: String): Type {
                return when (code) {
                    "vector" -> VECTOR
                    "vega5" -> VEGA5
                    else -> DEFAULT
                }
            }
        }
    }
    companion object {
        /**
         * Each cached service keeps the Activity it was built with. A call from another Activity
         * (one recreated, say) drops them and builds that Activity its own.
         */
        private val cachedServices = HashMap<Type, WirelessService>()
        private var cachedServicesActivity: Activity? = null
        fun wirelessService(activity: Activity, deviceType: String? = null): WirelessService {
            if (cachedServicesActivity != activity) {
                cachedServices.clear()
                cachedServicesActivity = activity
            }
            // A null deviceType becomes "default", giving DEFAULT.
            val type = Type.type((deviceType ?: Type.DEFAULT.code).lowercase())
            if (cachedServices[type] != null) {
                return cachedServices[type]!!
            }
            val wsService = when(type) {
                Type.DEFAULT -> DefaultBleService(activity)
                Type.VECTOR -> VectorBleService(activity)
                Type.VEGA5 -> Vega5BleService(activity)
            }
            cachedServices[type] = wsService
            return wsService
        }
    }
}
