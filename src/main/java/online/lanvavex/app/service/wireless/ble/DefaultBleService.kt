package online.lanvavex.app.service.wireless.ble

import android.app.Activity
import online.lanvavex.app.service.wireless.WirelessService

/**
 * The default device type. The app holds one lock protocol, Vega5's, so this uses it.
 */
class DefaultBleService(activity: Activity) : WirelessService by Vega5BleService(activity)
