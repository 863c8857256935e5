/*
 * Robolectric tests that make the page's BLE bridge calls against simulated locks and check what
 * the page is told. Each Lock fakes a peripheral on shadow Bluetooth: it shows up in scan results,
 * serves one writable, notifiable characteristic once the app connects, decodes the last frame the
 * app wrote and pushes framed replies through the GATT callback. A frame is a payload-length byte,
 * a zero byte, a type byte, the payload, then a CRC-32 of those bytes, least significant byte
 * first. Tests call activity.bridge directly, then read the last message sent to the page.
 */
package online.lanvavex.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.os.Looper
import java.time.Duration
import java.util.UUID
import java.util.zip.CRC32
import online.lanvavex.app.flows.nextapp.NextAppActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BleLockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var activity: NextAppActivity

    /** A Vega5 lock over the air: advertises its name, serves one characteristic, and answers in frames. */
    private inner class Lock(val name: String, address: String) {
        /**
         * The shadow device carries the name that later bleConnect calls pass as the device id.
         */
        val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        /**
         * Write plus notify, and a CCC descriptor, let the app both send frames and subscribe to
         * replies.
         */
        val characteristic = BluetoothGattCharacteristic(
            UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply {
            // Same UUID as the manager's CCC descriptor; without it, enabling notifications fails.
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        /**
         * Set in acceptConnection; reading it before that throws.
         */
        lateinit var gatt: BluetoothGatt

        /**
         * A scan result with RSSI -50 and no scan record.
         */
        fun advertise() = shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))

        fun acceptConnection() {
            // The GATT from the app's most recent connectGatt for this device.
            gatt = shadowOf(device).bluetoothGatts.last()
            shadowOf(gatt).addDiscoverableService(
                BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) },
            )
            // Lets setCharacteristicNotification succeed for this characteristic.
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
            // Reports a successful connect, which sends the manager into service discovery.
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }

        /** The last frame the app wrote: its type and payload, once its CRC is checked. */
        fun received(): Pair<Int, ByteArray> {
            // Only the latest write is visible, so each frame must be checked before the app
            // writes again.
            val bytes = shadowOf(gatt).latestWrittenBytes
            val body = bytes.copyOfRange(0, bytes.size - 4)
            assertArrayEquals("CRC", crcOf(body), bytes.copyOfRange(bytes.size - 4, bytes.size))
            // The first byte is the payload length: for the password "1234" plus a zero byte the
            // body is 8 bytes, so it holds 5.
            assertEquals(body.size - 3, body[0].toInt())
            // Byte 2 is the type; byte 1 is not checked.
            return body[2].toInt() to body.copyOfRange(3, body.size)
        }

        fun reply(type: Int, vararg payload: Byte) = send(frame(type, payload))

        /**
         * Calls the onCharacteristicChanged overload that carries the bytes, which the manager
         * copies into the characteristic.
         */
        fun send(bytes: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    // CRC-32, least significant byte first
    private fun crcOf(body: ByteArray): ByteArray {
        val crc = CRC32().apply { update(body) }.value
        // For a CRC of 0x11223344 this gives 44 33 22 11, the same order that
        // VegaCRC.wrapWithChecksum produces by reversing its most-significant-first bytes.
        return ByteArray(4) { (crc shr (8 * it)).toByte() }
    }

    private fun frame(type: Int, payload: ByteArray): ByteArray {
        // toByte keeps the low 8 bits of the length; type 0x06 with payload 01 gives 01 00 06 01
        // and then four CRC bytes.
        val body = byteArrayOf(payload.size.toByte(), 0, type.toByte()) + payload
        return body + crcOf(body)
    }

    private fun connectedLock(name: String, address: String) = Lock(name, address).apply {
        advertise()
        // The commandType "token-<name>" comes back later as the command's response.
        activity.bridge.bleConnect(null, name, "token-$name", "connect-$name")
        acceptConnection()
    }

    private fun assertPageHeard(type: String, webMessageId: String, error: Int?): JSONObject {
        val message = activity.lastPageMessage()
        assertEquals(type, message.getString("type"))
        assertEquals(webMessageId, message.getString("webMessageId"))
        // optString returns "" for a missing key, which is mapped to null, so success matches a
        // null error id; otherwise the text must equal the string resource.
        assertEquals(error?.let { app.getString(it) }, message.optString("error").ifEmpty { null })
        return message
    }

    @Before
    fun setUp() {
        // Both the older and the newer Bluetooth permissions are granted, so the app's permission
        // checks pass.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        activity = openWebApp().get()
    }

    @Test
    fun `connect then open or close - the lock authorizes the app, sets its output, and the page hears success`() {
        // Index 0 sends open and index 1 close, each to its own lock with a distinct name and
        // address.
        for ((index, command) in listOf("open", "close").withIndex()) {
            val lock = connectedLock("VG5-000$index", "00:11:22:33:44:0$index")
            assertEquals("CONNECT OK", assertPageHeard("bleConnect", "connect-${lock.name}", null).getString("result"))

            // The "1234" passed as checksum reaches the lock as the auth password, followed by a
            // zero byte.
            activity.bridge.bleSendCommand(lock.name, "1234", command, "$command-1")
            val (authType, password) = lock.received()
            assertEquals(0x05, authType)
            assertArrayEquals("1234".toByteArray() + 0, password)
            // Type 0x06 with 0x01 accepts the auth; the failure cases show that 0x00 is reported
            // as failed auth.
            lock.reply(0x06, 0x01)

            val (setType, setPayload) = lock.received()
            assertEquals(0x01, setType)
            // Bytes 6 and 7 of the command payload are 0x01 and then 1 for open or 0 for close.
            assertArrayEquals(byteArrayOf(0x01, (1 - index).toByte()), setPayload.copyOfRange(6, 8))
            // The reply echoes the first four payload bytes and appends 0x01, after which the page
            // must hear success.
            lock.reply(0x02, *setPayload.copyOfRange(0, 4), 0x01)

            val done = assertPageHeard("bleCommand", "$command-1", null)
            assertEquals(command.uppercase(), done.getString("result"))
            assertEquals("token-${lock.name}", done.getString("response"))
            // The app closes the GATT after the command, so the next loop iteration connects
            // afresh.
            assertTrue("disconnected after the command", shadowOf(lock.gatt).isClosed)
        }
    }

    /** The framework gives no LE scanner while Bluetooth is off; Robolectric's adapter always gives one. */
    @Implements(BluetoothAdapter::class)
    class BluetoothOffAdapter : ShadowBluetoothAdapter() {
        /**
         * A null scanner is what the app sees on a device with Bluetooth off.
         */
        @Implementation
        protected fun getBluetoothLeScanner(): BluetoothLeScanner? = null
    }

    @Test
    @Config(shadows = [BluetoothOffAdapter::class])
    fun `with Bluetooth off the page hears so`() {
        // The adapter state and the missing scanner both report Bluetooth as off.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        activity.bridge.bleConnect(null, "VG5-0042", null, "c1")
        assertPageHeard("bleConnect", "c1", R.string.ble_connect_error_bluetooth_disabled)
    }

    @Test
    fun `a lock not found, or found but not connecting, within 10 s is reported as such`() {
        // Nothing advertises: the page hears nothing after 9 s and the not-found error by 11 s,
        // which brackets a 10 s limit.
        activity.bridge.bleConnect(null, "VG5-0042", null, "c1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertNull(shadowOf(activity.webViewOnline).lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertPageHeard("bleConnect", "c1", R.string.ble_connect_error_device_not_found)

        // This lock advertises but never accepts the connection, so it is found and the connect
        // attempt times out.
        val silentLock = Lock("VG5-0043", "00:11:22:33:44:43").apply { advertise() }
        activity.bridge.bleConnect(null, silentLock.name, null, "c2")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertPageHeard("bleConnect", "c2", R.string.ble_connect_error_failed_to_connect_device)
    }

    @Test
    fun `refused auth, a failed command, a bad CRC, a short reply and an overlong length each reach the page as their error`() {
        // A valid frame whose last CRC byte is incremented, so only the checksum is wrong.
        val badCrc = frame(0x06, byteArrayOf(0x01)).also { it[it.size - 1] = (it.last() + 1).toByte() }
        // The last two cases are malformed frames: 01 00 06 01 has no CRC bytes at all, and 0x80
        // claims 128 payload bytes in an 8-byte frame.
        val cases = listOf<Pair<Int, (Lock) -> Unit>>(
            R.string.ble_connect_error_failed_to_auth_device to { it.reply(0x06, 0x00) },
            R.string.ble_connect_error_failed_to_send_command to { it.reply(0x06, 0x01); it.reply(0x02, 0, 0, 0, 2, 0x00) },
            R.string.ble_connect_error_failed_to_decode to { it.send(badCrc) },
            R.string.ble_connect_error_failed_to_decode to { it.send(byteArrayOf(0x01, 0x00, 0x06, 0x01)) },
            R.string.ble_connect_error_failed_to_decode to { it.send(byteArrayOf(0x80.toByte(), 0x00, 0x06, 0x01, 0, 0, 0, 0)) },
        )
        for ((index, case) in cases.withIndex()) {
            // A fresh lock with its own address for each case, since every failure leaves the
            // previous one disconnected.
            val lock = connectedLock("VG5-010$index", "00:11:22:33:44:1$index")
            activity.bridge.bleSendCommand(lock.name, "1234", "open", "open-$index")
            // Plays the lock's part of the case after the app has sent its first frame.
            case.second(lock)
            assertPageHeard("bleCommand", "open-$index", case.first)
            // Every error path leaves the lock disconnected.
            assertFalse(shadowOf(lock.gatt).isConnected)
        }
    }
}
