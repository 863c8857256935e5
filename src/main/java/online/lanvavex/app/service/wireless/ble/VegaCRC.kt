package online.lanvavex.app.service.wireless.ble

import java.util.zip.CRC32

/**
 * The Vega lock protocol's checksum: CRC-32 over the message, sent after it in reverse byte order.
 */
object VegaCRC {
    /** The CRC-32 of the message, most significant byte first. */
    fun checksumAsBytes(message: ByteArray): List<Byte> {
        val crc = CRC32().apply { update(message) }.value
        return listOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    fun bytesArraysEqual(first: ByteArray, second: ByteArray) = first.contentEquals(second)

    fun wrapWithChecksum(message: ByteArray): ByteArray = message + checksumAsBytes(message).reversed()
}
