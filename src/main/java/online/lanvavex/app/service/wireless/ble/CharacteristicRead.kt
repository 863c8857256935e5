/*
 * Value type naming a device and characteristic UUID, compared by value.
 */
package online.lanvavex.app.service.wireless.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class CharacteristicRead(override val device: BluetoothDevice, val characteristicUuid: UUID): BleOperationType()
