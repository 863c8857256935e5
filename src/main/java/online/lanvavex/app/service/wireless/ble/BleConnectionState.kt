/*
 * The stages a BLE connection can be in, from Disconnected to Authorized.
 */
package online.lanvavex.app.service.wireless.ble

enum class BleConnectionState {
    Disconnected,
    Scanning,
    DeviceDetected,
    Connecting,
    Connected,
    Authorizing,
    Authorized,
}
