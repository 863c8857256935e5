package online.lanvavex.app.service.wireless.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

class BleConnectionEventListener {
    /** Connected and services discovered. */
    var onConnectionSetupComplete: ((gatt: BluetoothGatt) -> Unit)? = null
    var onDisconnect: ((device: BluetoothDevice) -> Unit)? = null
    /** A notification or indication; the characteristic's value holds the received bytes. */
    var onCharacteristicChanged: ((device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) -> Unit)? = null
}
