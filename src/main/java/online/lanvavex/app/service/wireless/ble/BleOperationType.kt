package online.lanvavex.app.service.wireless.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.util.UUID

/**
 * A GATT operation. BleConnectionManager runs them one at a time, in the order they are asked for.
 */
sealed class BleOperationType {
    abstract val device: BluetoothDevice
}

data class Connect(override val device: BluetoothDevice, val context: Context) : BleOperationType()

data class Disconnect(override val device: BluetoothDevice) : BleOperationType()

class CharacteristicWrite(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID,
    val writeType: Int,
    val payload: ByteArray,
) : BleOperationType()

data class EnableNotifications(override val device: BluetoothDevice, val characteristicUuid: UUID) : BleOperationType()

data class DisableNotifications(override val device: BluetoothDevice, val characteristicUuid: UUID) : BleOperationType()
