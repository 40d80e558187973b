// Stands in for a CDC-ACM USB-serial adapter, attached through Robolectric's USB shadows: a
// communication interface and a CDC data interface with bulk endpoints. Its Connection shadow is
// the adapter's end of the host's connection, keeping the line coding set and the bytes received;
// register it with @Config(shadows = [CdcAcmAdapter.Connection::class]).
package com.solvetor.android.devices

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

class CdcAcmAdapter(
    context: Context,
    vendorId: Int,
    productId: Int,
    serial: String,
    manufacturer: String?,
    product: String?,
    deviceName: String = "/dev/bus/usb/001/002",
) {
    val device: UsbDevice = attach(
        context, deviceName, vendorId, productId, serial, manufacturer, product,
        UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)))
        },
        UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(
                arrayOf(
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                ),
            )
        },
    )
    private val received = ByteArrayOutputStream()

    /** The last SET_LINE_CODING the host sent: baud rate (little-endian), stop bits, parity, data bits. */
    @Volatile
    var lineCoding: ByteArray? = null
        private set

    init {
        adapters[deviceName] = this
    }

    val baudRate: Int get() = lineCoding?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int } ?: 0

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }

    companion object {
        private val adapters = ConcurrentHashMap<String, CdcAcmAdapter>()

        /** Attaches a USB device that is no serial adapter: a keyboard with one HID interface. */
        fun attachKeyboard(context: Context): UsbDevice = attach(
            context, "/dev/bus/usb/001/003", 0x046d, 0xc31c, "KB1", "Logitech", "Keyboard",
            UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 1, 1).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)))
            },
        )

        private fun attach(
            context: Context, name: String, vendorId: Int, productId: Int, serial: String,
            manufacturer: String?, product: String?, vararg interfaces: UsbInterface,
        ): UsbDevice {
            val configuration = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(interfaces) }
            val device = UsbDevice.Builder(
                name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.00",
                arrayOf(configuration), serial, false, false, false, false, false,
            ).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = serial
            })
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
            return device
        }
    }

    @Implements(UsbDeviceConnection::class)
    class Connection : ShadowUsbDeviceConnection() {
        @RealObject
        private lateinit var realConnection: UsbDeviceConnection

        private fun adapter() =
            adapters[ReflectionHelpers.getField<UsbDevice>(realConnection, "mDevice").deviceName]

        @Implementation
        override fun controlTransfer(
            requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
        ): Int {
            // Every control request reports its full length as sent, and only the request that
            // sets the line coding is kept; a real UsbDeviceConnection returns the bytes actually
            // transferred, or a negative value on failure.
            if (request == 0x20) adapter()?.lineCoding = buffer?.copyOf(length)
            return length
        }

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            adapter()?.received?.let { synchronized(it) { it.write(buffer, offset, length) } }
            return length
        }
    }
}
