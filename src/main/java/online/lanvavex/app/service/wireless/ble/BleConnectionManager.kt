/*
 * Serializes GATT work for all devices through one queue. The public methods only enqueue
 * operation objects, and the synchronized enqueueOperation, signalEndOfOperation and
 * doNextOperation move one of them at a time into the Bluetooth stack. An operation ends either at
 * once, when the stack refuses it or its device has no connection, or when the matching
 * BluetoothGattCallback method calls signalEndOfOperation, which starts the next. deviceGattMap
 * holds each device's GATT handle from a successful connect until closeGatt, and later operations
 * find their connection there.
 */
package online.lanvavex.app.service.wireless.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet
import online.lanvavex.app.utils.debuglog
import online.lanvavex.app.utils.errorlog

/**
 * Runs GATT operations one at a time: each waits until the one before it has its callback.
 * Connecting includes discovering the services; then listeners get onConnectionSetupComplete.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class BleConnectionManager {
    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor, which a client writes to
         * switch a characteristic's notifications or indications on or off.
         */
        private val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val listeners = CopyOnWriteArraySet<BleConnectionEventListener>()
    /**
     * Filled only when a connection reaches STATE_CONNECTED and emptied in closeGatt; connect and
     * teardownConnection check it to drop requests that would change nothing.
     */
    private val deviceGattMap = ConcurrentHashMap<BluetoothDevice, BluetoothGatt>()
    private val operationQueue = ConcurrentLinkedQueue<BleOperationType>()
    /**
     * The operation whose callback is awaited; null means idle.
     */
    private var pendingOperation: BleOperationType? = null

    fun registerListener(listener: BleConnectionEventListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: BleConnectionEventListener) {
        listeners.remove(listener)
    }

    /**
     * Null for a device with no open connection; the list stays empty until discovery has
     * finished.
     */
    fun servicesOnDevice(device: BluetoothDevice): List<BluetoothGattService>? = deviceGattMap[device]?.services

    fun connect(device: BluetoothDevice, context: Context) {
        // A Connect still in progress is not in the map yet, so calling twice before it finishes
        // queues a second Connect.
        if (!deviceGattMap.containsKey(device)) {
            // The application context is queued, so the operation holds no activity.
            enqueueOperation(Connect(device, context.applicationContext))
        }
    }

    fun teardownConnection(device: BluetoothDevice) {
        if (deviceGattMap.containsKey(device)) {
            enqueueOperation(Disconnect(device))
        }
    }

    fun writeCharacteristic(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, payload: ByteArray) {
        // A characteristic with PROPERTY_WRITE gets an acknowledged write; any other one is
        // written without response.
        val writeType = if (characteristic.isWritable()) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        // Only the UUID is queued: the characteristic is looked up again on the device's current
        // GATT when the operation runs.
        enqueueOperation(CharacteristicWrite(device, characteristic.uuid, writeType, payload))
    }

    fun enableNotifications(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        enqueueOperation(EnableNotifications(device, characteristic.uuid))
    }

    fun disableNotifications(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        enqueueOperation(DisableNotifications(device, characteristic.uuid))
    }

    @Synchronized
    private fun enqueueOperation(operation: BleOperationType) {
        operationQueue.add(operation)
        // When idle, work starts at once; otherwise the operation waits until the pending one
        // signals its end.
        if (pendingOperation == null) {
            doNextOperation()
        }
    }

    @Synchronized
    private fun signalEndOfOperation() {
        // Cleared first so doNextOperation may start the next; with an empty queue the manager
        // just stays idle.
        pendingOperation = null
        doNextOperation()
    }

    @Synchronized
    private fun doNextOperation() {
        // Both callers leave pendingOperation null, so an empty queue leaves the manager idle.
        val operation = operationQueue.poll() ?: return
        pendingOperation = operation
        if (operation is Connect) {
            // autoConnect false asks for a direct connection; the Connect stays pending until
            // onServicesDiscovered or closeGatt ends it.
            operation.device.connectGatt(operation.context, false, callback)
            return
        }
        // An operation whose device has no open GATT ends at once; signalEndOfOperation recurses
        // here, so a run of such operations drains through nested calls.
        val gatt = deviceGattMap[operation.device] ?: return signalEndOfOperation()
        // Disconnect ends inside closeGatt, because the pending device matches; the other branches
        // end in their callback unless the stack refuses the request.
        when (operation) {
            is Disconnect -> closeGatt(gatt)
            is CharacteristicWrite -> {
                val characteristic = gatt.findCharacteristic(operation.characteristicUuid)
                // The write type and value are set on the characteristic just before writing,
                // because the deprecated writeCharacteristic(characteristic) reads both from it.
                characteristic?.writeType = operation.writeType
                characteristic?.value = operation.payload
                // When the stack refuses the request, no callback will come, so the operation must
                // end here or the queue would stall.
                if (characteristic == null || !gatt.writeCharacteristic(characteristic)) {
                    errorlog("BLE write to ${operation.characteristicUuid} failed")
                    signalEndOfOperation()
                }
            }
            is CharacteristicRead -> {
                val characteristic = gatt.findCharacteristic(operation.characteristicUuid)
                if (characteristic == null || !gatt.readCharacteristic(characteristic)) {
                    signalEndOfOperation()
                }
            }
            is EnableNotifications -> setNotifications(gatt, operation.characteristicUuid, true)
            is DisableNotifications -> setNotifications(gatt, operation.characteristicUuid, false)
            is Connect -> Unit
        }
    }

    /**
     * Two steps: setCharacteristicNotification only turns on delivery on the phone, while writing
     * the CCC descriptor tells the peripheral to send, and onDescriptorWrite then ends the
     * operation.
     */
    private fun setNotifications(gatt: BluetoothGatt, characteristicUuid: UUID, enabled: Boolean) {
        val characteristic = gatt.findCharacteristic(characteristicUuid)
        val descriptor = characteristic?.getDescriptor(CCC_DESCRIPTOR_UUID)
        // Without the CCC descriptor the peripheral cannot be told, so the operation ends
        // unfinished.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enabled)) {
            errorlog("BLE notifications on $characteristicUuid could not be set to $enabled")
            return signalEndOfOperation()
        }
        // Indications win when the characteristic supports both kinds; disabling writes the same
        // value for either.
        descriptor.value = when {
            !enabled -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            characteristic.isIndicatable() -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // A refused descriptor write gets no callback, so end the operation here.
        if (!gatt.writeDescriptor(descriptor)) {
            signalEndOfOperation()
        }
    }

    /**
     * Searches every discovered service and returns the first characteristic with this UUID, or
     * null, which is also what it returns before discovery.
     */
    private fun BluetoothGatt.findCharacteristic(uuid: UUID) =
        services.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid }

    // Closes a connection that is torn down, failed or dropped.
    private fun closeGatt(gatt: BluetoothGatt) {
        gatt.close()
        // Once removed, later operations for this device are skipped until it connects again.
        deviceGattMap.remove(gatt.device)
        // Failed connection attempts come through here too, so listeners also hear onDisconnect
        // for a device that never finished connecting.
        listeners.forEach { it.onDisconnect?.invoke(gatt.device) }
        // Ends only an operation pending for this device, such as its Connect or Disconnect; an
        // operation for another device keeps waiting for its own callback.
        if (pendingOperation?.device == gatt.device) {
            signalEndOfOperation()
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            debuglog("BLEDEBUG [mgr] connection state $newState status $status")
            // Only a successful change to connected keeps the handle; any error status closes it.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                deviceGattMap[gatt.device] = gatt
                if (!gatt.discoverServices()) closeGatt(gatt)
            } else {
                closeGatt(gatt)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery closes the connection, which also ends a pending Connect for this
            // device.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return closeGatt(gatt)
            }
            // Listeners run before the Connect ends, so operations they enqueue here wait in the
            // queue and run right after it.
            listeners.forEach { it.onConnectionSetupComplete?.invoke(gatt) }
            if (pendingOperation is Connect) {
                signalEndOfOperation()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Ends the operation whatever the status; a failed write is not retried.
            if (pendingOperation is CharacteristicWrite) {
                signalEndOfOperation()
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (pendingOperation is CharacteristicRead) {
                signalEndOfOperation()
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Enable and disable share this callback, since both finish by writing the CCC
            // descriptor.
            if (pendingOperation is EnableNotifications || pendingOperation is DisableNotifications) {
                signalEndOfOperation()
            }
        }

        // Since Android 13 the received bytes come as an argument; they are put in the
        // characteristic, where listeners read them, as earlier versions do.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            characteristic.value = value
            onCharacteristicChanged(gatt, characteristic)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Listeners run on the thread that delivered the GATT callback, not necessarily the
            // main thread.
            listeners.forEach { it.onCharacteristicChanged?.invoke(gatt.device, characteristic) }
        }
    }
}
