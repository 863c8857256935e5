/*
 * Finds a Vega5 lock over BLE by its advertised name, connects, authorizes with a password and
 * sends an open or close command, reporting through caller-supplied callbacks. Control runs from
 * connectToDevice through the scan callback's name match and the connection listener, which
 * discovers characteristics, enables notifications and calls onConnectResult. The caller then
 * calls sendCommand, which writes an auth frame, and handleCharacteristicChanged reacts to each
 * reply until it reports the result and tears the link down. The connectionState setter drives a
 * 10-second timeout. Callbacks, target name, command and token live in shared fields, so one
 * connection and one command are handled at a time.
 */
package online.lanvavex.app.service.wireless.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.ArrayList

import online.lanvavex.app.app.App
import online.lanvavex.app.service.wireless.WirelessError
import online.lanvavex.app.service.wireless.WirelessService
import online.lanvavex.app.utils.debuglog
import online.lanvavex.app.utils.errorlog

/*
 BLE service for the Vega5 (VG5) lock.
*/

class Vega5BleService(private val activity: Activity): WirelessService {

    /**
     * Checks only the BLUETOOTH permission against the application context, unlike the instance
     * hasPermission, which checks the full list required for the running SDK.
     */
    companion object {
        // Whether the BLUETOOTH permission is granted
        val hasBluetoothPermission: Boolean get() = (ActivityCompat.checkSelfPermission(App.context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
    }

    // The timeout delay for BLE scans and connections
    private val bleTimeoutTimerDelay: Long = 10*1000L // 10 SECONDS
    /**
     * Created and cleared only on the UI thread by launchBleTimer and stopBleTimer; null means no
     * timeout is pending.
     */
    private var bleTimeoutTimer: Handler? = null

    // Scan results and connection engine
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        // Evaluated once, on first use, through the activity's system service.
        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    private val connectionManager: BleConnectionManager by lazy {
        BleConnectionManager()
    }
    // Scanner
    private val bleScanner: BluetoothLeScanner? by lazy {
        // Lazy, so whatever the adapter returns on first access, including null, is kept for the
        // life of this service; every scan path checks for null and reports bluetoothDisabled.
        bluetoothAdapter.bluetoothLeScanner
    }
    private val scanSettings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    // Properties
    private var onConnectResult: ((WirelessError?, String?) -> Unit)? = null
    private var onSendCommandResult: ((WirelessError?, String?, String?) -> Unit)? = null
    private var onPermissionGranted: ((WirelessError?) -> Unit)? = null
    /**
     * The getter ignores the backing field and recomputes on each read, returning true only when
     * every permission in requiredBluetoothPermissionsList is currently granted.
     */
    override var hasPermission: Boolean = false
          get() {
              val grantedPermissions = requiredBluetoothPermissionsList.filter{ hasPermission(it) } // get the permissions we have
              return grantedPermissions.size == requiredBluetoothPermissionsList.size // check if the number of granted permissions= the number of required permissions
          }
        set(value) { field = value }
    override var onRequestPermissionsRequested: ((Array<String>, Activity) -> Unit)? = null
    private var currentDevice: BluetoothDevice? = null
    /**
     * The setter restarts the timeout only when the state actually changes to something other than
     * Disconnected; assigning Disconnected or the same value stops it. For example,
     * onConnectionSetupComplete moves Connecting to Connected (timer restarted), then
     * authorizeCurrentDevice assigns Connected again, which stops the timer while the link waits
     * for a command.
     */
    private var connectionState: BleConnectionState = BleConnectionState.Disconnected // initial is Disconnected
        set(value) {
            val shouldLaunchNewTimer = (connectionState != value)
            field = value
            if (value == BleConnectionState.Disconnected || !shouldLaunchNewTimer) {
                stopBleTimer()
            } else {
                launchBleTimer()
            }
        }
    private var currentDeviceCharacteristics: List<BluetoothGattCharacteristic> = listOf()

    private var onScanResWorking = false;

    // Context
    private var lookingForDeviceType: String = ""
    private var lookingForDeviceId: String = ""
    /**
     * Pending command text, its parsed type and the caller's token are kept here so the auth reply
     * handler can send the command and the result callback can echo the token.
     */
    private var currentCommandToSend: String = ""
    private var currentVega5CommandToSend: CommandType = CommandType.UNKNOWN
    private var currentCommandTokenToSend: String = ""
    private var connectingDeviceType: String = ""
    private var connectingDeviceId: String = ""

    // Outgoing commands
    private var currentCommandId: Int = 1

    // BLE Event listeners
    private val connectionEventListener: BleConnectionEventListener by lazy {
        // Created lazily and registered with the connection manager only when a discovered device
        // is being connected; unregistered on disconnect.
        BleConnectionEventListener().apply {
            onConnectionSetupComplete = { gatt ->
                connectionState = BleConnectionState.Connected
                stopBleScan()
                authorizeCurrentDevice()
            }
            // Only unregisters and stops scanning; the connection state and timer are not changed
            // here.
            onDisconnect = { device ->
                unregisterConnectionEventListener()
                stopBleScan()
            }
            onCharacteristicChanged = { device, characteristic ->
                handleCharacteristicChanged(characteristic.value)
            }
        }
    }

    // BLE Scan Callback
    private val scanCallback = object : ScanCallback() {

        // Results are ignored unless the state is still Scanning, so a late result after a match
        // cannot start a second connection.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            debuglog("BLEDEBUG [svc] onScanResult: result " + result)
            if (!onScanResWorking) {
                onScanResWorking = true;
            }
            if (connectionState != BleConnectionState.Scanning) {
                // Ensure we're scanning and have not yet connected to a device
                debuglog("BLEDEBUG [svc] onScanResult connectionState wrong")
                return
            }
            // Matching compares the trimmed advertised name with the trimmed deviceId only; a
            // device with no name becomes an empty string and only matches an empty id.
            val deviceName = result.device.name?.trim().orEmpty()
            if (lookingForDeviceId == deviceName) {
                debuglog("BLEDEBUG [svc] onScanResult device discovered")
                // Device described by user was found
                currentDevice = result.device
                // Scanning is stopped and the state moved past Scanning before connecting, so
                // further results for the same device return early.
                stopBleScan()
                connectionState = BleConnectionState.DeviceDetected
                connectToDiscoveredDevice(result.device)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            errorlog("BLEDEBUG [svc] onScanFailed: code " + errorCode)
        }
    }


    // Bluetooth Permissions
    private val requiredBluetoothPermissionsList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            // Request SDK 31 permissions
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else {
        // Request SDK <31 Permissions
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    // Public methods

    override fun requestPermissions(commandToken: String?, onPermissionGranted: ((WirelessError?) -> Unit)) {
        // Stored even when permission is already held, because the send result callback returns
        // this token.
        currentCommandTokenToSend = commandToken ?: ""
        if (hasPermission) {
            // We already have permissions, let's go
            onPermissionGranted(null)
            return
        }
        // Kept so that permissionGranted, called by the host after the system dialog, can resume
        // the flow.
        this.onPermissionGranted = onPermissionGranted
        requestBluetoothRelatedPermissions()
    }

    override fun permissionGranted() {
        this.onPermissionGranted?.let { it(null) }
    }

    override fun connectToDevice(
        deviceType: String,
        deviceId: String,
        onConnectResult: (WirelessError?, String?) -> Unit
    ) {
        // Both ids are stored, but the scan matches on deviceId alone.
        this.onConnectResult = onConnectResult
        connectingDeviceType = deviceType
        connectingDeviceId = deviceId
        startBleScan(deviceType, deviceId)
    }

    override fun sendCommand(
        deviceId: String,
        checksum: String,
        command: String,
        commandType: String,
        onSendCommandResult: (WirelessError?, String?, String?) -> Unit
    ) {
        this.onSendCommandResult = onSendCommandResult
        currentCommandToSend = command
        // The stored type is what performPendingCommand sends once the auth reply succeeds.
        currentVega5CommandToSend = CommandType.type(command.lowercase())

        // When connected, the checksum string is used as the auth password; the set-parameter
        // frame is sent only after a successful 0x06 reply.
        if (connectionState == BleConnectionState.Connected) {
            // If we are already connected, just send the auth message, and it will automatically evaluate which command to send.
            sendAuthMessage(checksum)
        } else {
            // Not connected yet, send the command directly
            sendCommand(CommandType.type(command.lowercase()))
        }
    }

    // Enums
    enum class CommandType(message: String) {
        OPEN("open"),
        CLOSE("close"),
        UNKNOWN("unknown");

        /**
         * Upper-cased constructor text, so OPEN yields "OPEN"; it is passed to the send result
         * callback on success.
         */
        var resultMessage: String = message.uppercase()

        companion object {
            // Exact match only; callers lowercase first, so "Open" maps to OPEN while anything
            // else, including an empty string, maps to UNKNOWN.
            fun type(code: String): CommandType = when (code) {
                "open" -> OPEN
                "close" -> CLOSE
                else -> UNKNOWN
            }
        }
    }

    // Private Methods
    private fun handleCharacteristicChanged(message: ByteArray) {
        // Break characteristic down in its respective parts
        if (message.size < 8) {
            // Broken message
            disconnectWithError(WirelessError.failedToDecode)
            return
        }

        // The first byte is read unsigned, so 0xFF means a length of 255 rather than -1.
        val payloadDataLength = message[0].toInt() and 0xFF
        // A frame needs length+7 bytes: bytes 0 to length+2 covered by the CRC, then four CRC
        // bytes. With a length of 3 the frame must have at least 10 bytes.
        if (!(message.size - 7 >= payloadDataLength)) {
            // Broken message
            disconnectWithError(WirelessError.failedToDecode)
            return
        }
        // collect the bytes covered by the crc
        var beforeCrc = ArrayList<Byte>()
        // Inclusive range: with a length of 3 this copies indices 0 to 5, six bytes, and the
        // received CRC sits at indices 9, 8, 7 and 6.
        for (i in 0..(payloadDataLength + 2)) {
            beforeCrc.add(message[i])
        }
        //calculate crc for received message
        var checksum = VegaCRC.checksumAsBytes(beforeCrc.toByteArray())
        // the received crc is stored in reverse byte order
        var receivedChecksum  = byteArrayOf(message[payloadDataLength + 6], message[payloadDataLength + 5], message[payloadDataLength + 4], message[payloadDataLength + 3]);

        // Get the message type.
        var messageType = message[2]

        // A CRC mismatch ends the session with failedToDecode instead of being silently ignored.
        if (!VegaCRC.bytesArraysEqual(checksum.toByteArray(), receivedChecksum)) {
            // failedToDecode
            disconnectWithError(WirelessError.failedToDecode)
            return
        }

        // The message is a vega message and not another noise from bluetooth, let's get to business
        if (messageType.compareTo(0x06) == 0) {
            // Auth reply message
            if (message[3] != 0x01.toByte())  {
                // Auth failed
                disconnectWithError(WirelessError.failedToAuthorize)
                // Any auth status other than 0x01 aborts with failedToAuthorize and disconnects.
                return
            }

            // Auth success, we now perform the pending command
            connectionState = BleConnectionState.Authorized
            // Authorized is a new state, so the timeout restarts while the set-parameter reply is
            // awaited.
            performPendingCommand()

        } else if (messageType.compareTo(0x02) == 0) {

            // set param reply message
            var status = if (message[7] == 0x01.toByte()) 1 else 0
            //0x00 - error
            //0x01 - success
            // Both Success and Errors commands returned here.
            if (status == 1) {
                // Param set success
                this.onSendCommandResult?.let { it(null, currentVega5CommandToSend.resultMessage, currentCommandTokenToSend) }

                // After the command performed, we disconnect
                disconnectFromDiscoveredDevice()
            } else {
                // param set failed
                disconnectWithError(WirelessError.failedToSend)
            }

        }
    }

    /**
     * Whichever of the two callbacks is pending receives the error; both may be called if both are
     * set.
     */
    private fun disconnectWithError(error: WirelessError) {
        // Error received, send error

        this.onConnectResult?.let { it(error, null) }
        this.onSendCommandResult?.let { it(error, null, null) }
        disconnect()
    }

    /**
     * Callbacks are cleared first so nothing further is reported for this session after teardown.
     */
    private fun disconnect() {
        // This disconnects the BLS service, once the result is delivered. Useful in case of error.
        this.onConnectResult = null
        this.onSendCommandResult = null
        // With no scanner, scanning and the timer are not stopped here; the final
        // disconnectFromDiscoveredDevice sets Disconnected, which still stops the timer.
        if (bleScanner == null) {
            // Scanner is not available
            this.onConnectResult?.let { it(WirelessError.bluetoothDisabled, null) }
            this.onSendCommandResult?.let { it(WirelessError.bluetoothDisabled, null, null) }
        } else {
            stopBleScan()
            stopBleTimer()
        }
        // Notifications are disabled before the connection is torn down, while the characteristics
        // list still refers to the current device.
        disableDeviceNotifications()
        disconnectFromDiscoveredDevice()
        unregisterConnectionEventListener()
    }

    // Permissions

    private fun hasPermission(permissionType: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permissionType) == PackageManager.PERMISSION_GRANTED
    }

    // Commands

    private fun performPendingCommand() {
        sendCommand(currentVega5CommandToSend)
    }

    private fun sendCommand(command: CommandType) {
        // UNKNOWN sends nothing and reports nothing, so the session ends only via a later reply or
        // the timeout.
        when (command) {
            CommandType.OPEN -> sendOpenCommand()
            CommandType.CLOSE -> sendCloseCommand()
           else -> {}
        }
    }

    private fun sendOpenCommand() {
        val digitalOutput = byteArrayOf(0x01, 0x01) // output 1, state on
        sendSetParameterCommand(digitalOutput)
    }

    private fun sendCloseCommand() {
        val digitalOutput = byteArrayOf(0x01, 0x00) // output 1, state off
        sendSetParameterCommand(digitalOutput)
    }

    private fun sendSetParameterCommand(digitalOutput: ByteArray) {
        // Pre-increment keeps each frame's id different from the previous one within this service
        // instance.
        currentCommandId++
        val cmdIdArray = commandIdArray()
        val message = byteArrayOf(
            0x0c, 0x00, 0x01,
            cmdIdArray[0], cmdIdArray[1], cmdIdArray[2], cmdIdArray[3],
            0x02, 0x06,
            digitalOutput[0], digitalOutput[1],
            0x00, 0x00, 0x01,1
        )
        // The body goes through VegaCRC.wrapWithChecksum before being written, matching how
        // handleCharacteristicChanged checks incoming frames.
        sendMessage(VegaCRC.wrapWithChecksum(message))
    }
    
    // Command id as 4 big-endian bytes
    private fun commandIdArray (): ByteArray {
        // Big-endian: for id 258 this yields 0x00, 0x00, 0x01, 0x02; toByte keeps only the low
        // eight bits of each shift.
        return byteArrayOf(
            (currentCommandId shr 0x18).toByte(),
            (currentCommandId shr 0x10).toByte(),
            (currentCommandId shr 0x08).toByte(),
            currentCommandId.toByte()
        )
    }

    // Connections
    private fun startBleScan(deviceType: String, deviceId: String) {
        lookingForDeviceType = deviceType
        lookingForDeviceId = deviceId.trim()
        // Setting Scanning starts the timeout before the permission check, so waiting for a
        // permission dialog counts toward the 10 seconds and ends in deviceNotFound if it expires.
        connectionState = BleConnectionState.Scanning
        // Without permission the retry closure replaces any earlier onPermissionGranted, so a
        // later permissionGranted call restarts this scan with the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission) {
            // we have no permission to use bluetooth, lets try asking for valid permissions
            onPermissionGranted = {
                startBleScan(deviceType, deviceId)
            }
            requestBluetoothRelatedPermissions()
        } else {
            // We have permission, let's scan.
            if (bleScanner == null) {
                // Scanner is not available
                disconnectWithError(WirelessError.bluetoothDisabled)
            } else {
                // A null filter list means every advertising device is reported and filtered by
                // name in the scan callback.
                bleScanner?.startScan(null, scanSettings, scanCallback)
            }
        }
    }

private fun requestBluetoothRelatedPermissions() {
    // Only forwards the request to the host, which must show the system dialog and later call
    // permissionGranted.
    onRequestPermissionsRequested?.let { it(requiredBluetoothPermissionsList, activity) }
}

private fun connectToDiscoveredDevice(device: BluetoothDevice) {
    registerConnectionEventListener()
    // Connecting differs from DeviceDetected, so the timeout restarts and a stalled connection
    // ends in failedToConnect.
    connectionState = BleConnectionState.Connecting
    connectionManager.connect(device, activity)
}


private fun disconnectFromDiscoveredDevice() {
    currentDevice?.let { connectionManager.teardownConnection(it) }
    // Assigning Disconnected always stops the timeout, even if no device was ever found.
    connectionState = BleConnectionState.Disconnected
}

// Connection Events
private fun registerConnectionEventListener() {
    connectionManager.registerListener(connectionEventListener)
}

private fun unregisterConnectionEventListener() {
    connectionManager.unregisterListener(connectionEventListener)
}

private fun stopBleScan() {
    // Returns silently when the scanner is unavailable.
    if (bleScanner == null) {
        // Scanner is not available
        return
    } else {
        bleScanner?.stopScan(scanCallback)
    }
}

// Timer

private fun launchBleTimer() {
    // Any previous timeout is cleared first so only one is pending at a time.
    stopBleTimer()
    activity.runOnUiThread {
        // Created inside runOnUiThread so the no-argument Handler binds to the main looper.
        bleTimeoutTimer = Handler()
        bleTimeoutTimer?.postDelayed({
            bleTimeoutTimerTriggered()
        }, bleTimeoutTimerDelay)
    }
}

private fun stopBleTimer() {
    activity.runOnUiThread {
        bleTimeoutTimer?.let {
            it.removeCallbacksAndMessages(null)
            bleTimeoutTimer = null
        }
    }
}

private fun bleTimeoutTimerTriggered() {
    // States not listed, such as DeviceDetected, Connected or Authorized, map to unknown.
    val errorType = when (connectionState) {
        BleConnectionState.Scanning -> WirelessError.deviceNotFound
        BleConnectionState.Connecting -> WirelessError.failedToConnect
        BleConnectionState.Authorizing -> WirelessError.failedToAuthorize
        else -> WirelessError.unknown
    }
    disconnectWithError(errorType)
}

// Vega Auth

private fun authorizeCurrentDevice() {
    // Called right after onConnectionSetupComplete already set Connected, so this same-value
    // assignment stops the timeout.
    connectionState = BleConnectionState.Connected
    discoverCurrentDeviceCharacteristics()
    enableDeviceNotifications()
    // Characteristics must be discovered before notifications are enabled and before any message
    // is sent, because both walk currentDeviceCharacteristics.
    this.onConnectResult?.let { it(null, "CONNECT OK") }
}

private fun sendAuthMessage(password: String) {
    connectionState = BleConnectionState.Authorizing

    // Password bytes use Kotlin's default UTF-8 encoding and are appended after the three header
    // bytes, followed by a single 0x00.
    val passwordBytes = password.toByteArray().toTypedArray()
    val header = arrayOf<Byte>( 0x05, 0x00, 0x05 )

    val message = arrayListOf(*header).apply { addAll(passwordBytes) }
    message.add(0x00)

    sendMessage(VegaCRC.wrapWithChecksum(message.toByteArray()))
}

private fun sendMessage(message: ByteArray) {
    // Send message though ble characteristics
    currentDeviceCharacteristics.forEach { characteristic ->
        if (characteristic.isWritable() || characteristic.isWritableWithoutResponse()) {
            // Written to every writable characteristic; currentDevice must be set, which holds
            // once a scan match has occurred.
            connectionManager.writeCharacteristic(currentDevice!!, characteristic, message)
        }
    }
}

private fun enableDeviceNotifications() {
    setDeviceNotificationsEnabled(true)
}

private fun disableDeviceNotifications() {
    setDeviceNotificationsEnabled(false)
}

private fun setDeviceNotificationsEnabled(enabled: Boolean) {
    // Only notifiable or indicatable characteristics are touched; with an empty list nothing
    // happens.
    currentDeviceCharacteristics.forEach { characteristic ->
        if (characteristic.isNotifiable() || characteristic.isIndicatable()) {
            if (enabled) {
                connectionManager.enableNotifications(currentDevice!!, characteristic)
            } else {
                connectionManager.disableNotifications(currentDevice!!, characteristic)
            }
        }
    }
}

private fun discoverCurrentDeviceCharacteristics() {
    currentDevice?.let { currentDevice ->
        val services = connectionManager.servicesOnDevice(currentDevice)
        // Flattens every service's characteristics; a null service list or null characteristic
        // list becomes empty.
        val characteristics = services?.let { services ->
            services.flatMap{ service ->
                service.characteristics ?: listOf()
            }
        } ?: listOf()
        currentDeviceCharacteristics = characteristics
    }
}

}
