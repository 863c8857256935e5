/*
 * Wraps a user-facing description of a BLE error. Each companion property is a getter, so every
 * access builds a new WirelessError and reads its string resource again through
 * Utils.getResString. Being a plain class, two instances are equal only if they are the same
 * object, so compare errors by description.
 */
package online.lanvavex.app.service.wireless

import online.lanvavex.app.R
import online.lanvavex.app.utils.Utils

class WirelessError(val description: String) {
    companion object {
        val bluetoothDisabled
            get() = WirelessError(Utils.getResString(R.string.ble_connect_error_bluetooth_disabled))
        val deviceNotFound
            get() = WirelessError(Utils.getResString(R.string.ble_connect_error_device_not_found))
        val failedToConnect
            get() = WirelessError(Utils.getResString(R.string.ble_connect_error_failed_to_connect_device))
        val failedToAuthorize
            get() = WirelessError(Utils.getResString(R.string.ble_connect_error_failed_to_auth_device))
        val failedToSend
            get() = WirelessError(Utils.getResString(R.string.ble_connect_error_failed_to_send_command))
        val failedToDecode
            get() = WirelessError(Utils.getResString(R.string.ble_connect_error_failed_to_decode))
        val unknown
            get() = WirelessError(Utils.getResString(R.string.ble_connect_error_unknown))
    }
}
