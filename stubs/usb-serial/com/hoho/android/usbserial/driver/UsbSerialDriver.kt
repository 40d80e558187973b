// Replaces the usb-serial-for-android library here (no registry reachable serves it): a small
// working CDC-ACM driver with only the members that UsbSerialBridge calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A USB device that [UsbSerialProber] recognised, and its serial ports. */
class UsbSerialDriver(val device: UsbDevice, val ports: List<UsbSerialPort>)
