// Replaces the usb-serial-for-android library here (no registry reachable serves it): a small
// working CDC-ACM driver with only the members that UsbSerialBridge calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/**
 * One CDC-ACM serial port: [dataInterface] carries the bytes out through [writeEndpoint], and the
 * interface numbered [controlIndex] takes the line coding.
 */
class UsbSerialPort(
    private val dataInterface: UsbInterface,
    private val writeEndpoint: UsbEndpoint,
    private val controlIndex: Int,
) {
    /**
     * STOPBITS_1 is 0 in this stub, which is CDC's own code; the library defines it as 1 and
     * converts it.
     */
    companion object {
        // CDC's own encodings of bCharFormat and bParityType.
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
        private const val SET_LINE_CODING = 0x20
        private const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
    }

    private var connection: UsbDeviceConnection? = null

    /** Takes over [conn] and claims the data interface; [close] gives both back. */
    @Throws(IOException::class)
    fun open(conn: UsbDeviceConnection) {
        connection = conn
        if (!conn.claimInterface(dataInterface, true)) {
            throw IOException("Could not claim data interface ${dataInterface.id}")
        }
    }

    /** Sends CDC SET_LINE_CODING: baud rate (little-endian), stop bits, parity, data bits. */
    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val conn = connection ?: throw IOException("Port not open")
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopBits.toByte(), parity.toByte(), dataBits.toByte(),
        )
        val sent = conn.controlTransfer(
            REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlIndex, coding, coding.size, 5000,
        )
        if (sent < 0) throw IOException("SET_LINE_CODING failed: $sent")
    }

    /** Sends all of [src] through bulk OUT transfers, each waiting at most [timeoutMs]. */
    @Throws(IOException::class)
    fun write(src: ByteArray, timeoutMs: Int) {
        val conn = connection ?: throw IOException("Port not open")
        var offset = 0
        while (offset < src.size) {
            val sent = conn.bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeoutMs)
            if (sent <= 0) throw IOException("Bulk write failed after $offset of ${src.size} bytes")
            offset += sent
        }
    }

    /** Releases the data interface and closes the connection taken over by [open]. */
    fun close() {
        val conn = connection ?: return
        connection = null
        conn.releaseInterface(dataInterface)
        conn.close()
    }
}
