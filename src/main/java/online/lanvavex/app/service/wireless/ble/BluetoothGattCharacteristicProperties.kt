/*
 * Single-flag tests on a characteristic's properties bitmask; a characteristic can report several
 * at once, such as write plus notify.
 */
package online.lanvavex.app.service.wireless.ble

import android.bluetooth.BluetoothGattCharacteristic

fun BluetoothGattCharacteristic.isWritable() = hasProperty(BluetoothGattCharacteristic.PROPERTY_WRITE)

fun BluetoothGattCharacteristic.isWritableWithoutResponse() =
    hasProperty(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

fun BluetoothGattCharacteristic.isNotifiable() = hasProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

fun BluetoothGattCharacteristic.isIndicatable() = hasProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE)

/**
 * Infix and binds tighter than !=, so this is (properties and property) != 0; for 0x18 (write plus
 * notify), the notify mask 0x10 leaves 0x10, which is true.
 */
private fun BluetoothGattCharacteristic.hasProperty(property: Int) = properties and property != 0
