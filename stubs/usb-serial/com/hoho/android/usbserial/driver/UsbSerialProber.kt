// Replaces the usb-serial-for-android library here (no registry reachable serves it): a small
// working CDC-ACM driver with only the members that UsbSerialBridge calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Finds the attached devices that speak CDC-ACM. */
class UsbSerialProber {
    /** One driver for each attached device that has a CDC data interface with a bulk OUT endpoint. */
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values.mapNotNull { probe(it) }

    private fun probe(device: UsbDevice): UsbSerialDriver? {
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        val (data, bulkOut) = interfaces.filter { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            .firstNotNullOfOrNull { iface ->
                (0 until iface.endpointCount).map { iface.getEndpoint(it) }
                    .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
                    ?.let { iface to it }
            } ?: return null
        // SET_LINE_CODING goes to the communication interface; the data interface stands in
        // when a device has none.
        val control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: data
        return UsbSerialDriver(device, listOf(UsbSerialPort(data, bulkOut, control.id)))
    }

    /**
     * This stub finds only CDC-ACM devices, unlike the library's default prober, which also finds
     * FTDI, CP210x, CH34x and Prolific chips.
     */
    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}
