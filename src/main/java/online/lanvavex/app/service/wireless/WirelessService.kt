package online.lanvavex.app.service.wireless

import android.app.Activity

/**
 * WirelessServiceFactory caches one instance per device type for an Activity, so state set here
 * persists across that Activity's later lookups of that type.
 */
interface WirelessService {
    var hasPermission: Boolean
    /**
     * Left null, nothing handles the string array and activity passed to it.
     */
    var onRequestPermissionsRequested: ((requestCodes: Array<String>, fromActivity: Activity) -> Unit)?
    fun requestPermissions(
        commandToken: String?,
        onPermissionGranted: (error: WirelessError?) -> Unit
    )

    fun permissionGranted()

    fun connectToDevice(deviceType: String, deviceId: String, onConnectResult: (error: WirelessError?, connectedDeviceId: String?) -> Unit)

    fun sendCommand(
        deviceId: String,
        checksum: String,
        command: String,
        commandType: String,
        onSendCommandResult: (error: WirelessError?, deviceId: String?, response: String?) -> Unit
    )
}
