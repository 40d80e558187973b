package com.solvetor.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Bridge to Android USB-Serial devices (anything supported by the
 * `usb-serial-for-android` library), exposed as static methods.
 *
 * [init] must be called first. It:
 *  - registers a permission broadcast receiver so granted permissions resolve our
 *    awaiting decisions,
 *  - stores the application context (required for dynamic receiver registration).
 */
object UsbSerialBridge {
    private const val TAG = "UsbSerialBridge"
    private const val ACTION_USB_PERMISSION = "com.solvetor.android.USB_PERMISSION"

    @Volatile private var appContext: Context? = null
    private val handleSeq = AtomicInteger(1)
    private val openPorts = HashMap<Int, UsbSerialPort>()
    private val initialized = AtomicBoolean(false)

    /** Pending permission requests keyed by device name. */
    private val pendingPermissions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /**
     * Registers the USB-permission broadcast receiver (once) and remembers the
     * application context for later lookups.
     */
    @JvmStatic
    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        // The context is stored on every call, but the receiver is registered only by the first
        // caller; later calls return here so the permission broadcast is never delivered twice.
        if (!initialized.compareAndSet(false, true)) return

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                Log.i(TAG, "USB permission broadcast: granted=$granted device=${device?.deviceName}")
                if (device != null) {
                    // remove-then-complete resolves each waiter once; a broadcast for a device
                    // nobody is awaiting finds no entry and is ignored.
                    pendingPermissions.remove(device.deviceName)?.complete(granted)
                }
            }
        }
        // From Android 13 a dynamic receiver must declare whether it is exported; not exported
        // suffices because the permission broadcast targets this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(receiver, filter)
        }
    }

    private fun ctx(): Context =
        appContext ?: error("UsbSerialBridge.init() not called — app context unavailable")

    /** UsbDevice.serialNumber throws SecurityException without permission on some devices. */
    private fun safeSerial(driver: UsbSerialDriver): String = try {
        driver.device.serialNumber ?: ""
    } catch (_: SecurityException) { "" }

    /**
     * Enumerate all supported USB-Serial devices attached right now.
     * Returns one entry per device in the format:
     *   "<vendorId hex lower>|<productId hex lower>|<serial or empty>|<display name>"
     */
    @JvmStatic
    fun listDevices(): List<String> {
        val manager = ctx().getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        return drivers.map { d ->
            val dev = d.device
            // Four lower-case hex digits, e.g. vendor 0x1A86 becomes "1a86".
            val vid = String.format("%04x", dev.vendorId)
            val pid = String.format("%04x", dev.productId)
            val serial = safeSerial(d)
            val name = buildString {
                append(dev.manufacturerName ?: "USB")
                dev.productName?.takeIf { it.isNotBlank() }?.let { append(' '); append(it) }
            }.trim().ifEmpty { "USB $vid:$pid" }
            "$vid|$pid|$serial|$name"
        }
    }

    /**
     * Open the first matching device. Returns a handle starting at 1, or -1 on failure
     * (includes "permission not yet granted" — in that case a permission request has
     * been issued; the caller should retry after the user responds, or
     * better use [openWithPermission] which awaits the result).
     */
    @JvmStatic
    fun open(vendorId: Int, productId: Int, serial: String, baud: Int): Int {
        val context = ctx()
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
            .firstOrNull { d ->
                d.device.vendorId == vendorId &&
                    d.device.productId == productId &&
                    (serial.isEmpty() || safeSerial(d) == serial)
            } ?: run {
                Log.w(TAG, "No matching device for $vendorId:$productId:$serial")
                return -1
            }

        // Without permission, openDevice would fail, so the request is issued here and -1
        // returned; the caller must retry after the user answers.
        if (!manager.hasPermission(driver.device)) {
            Log.w(TAG, "USB permission not yet granted for ${driver.device.deviceName}")
            // Kick off the permission flow so the next attempt can succeed; we
            // can't block here for the user — the synchronous API has to return.
            requestPermission(context, manager, driver)
            return -1
        }

        val conn = manager.openDevice(driver.device) ?: run {
            Log.w(TAG, "openDevice returned null for ${driver.device.deviceName}")
            return -1
        }
        // Only the first port is used, so on multi-port adapters the remaining ports are never
        // opened.
        val port = driver.ports.firstOrNull() ?: run {
            conn.close()
            Log.w(TAG, "Driver reports no ports for ${driver.device.deviceName}")
            return -1
        }
        try {
            port.open(conn)
            port.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to configure serial port", e)
            // Closing the port also releases the connection it took over, so nothing leaks when
            // configuration fails.
            runCatching { port.close() }
            return -1
        }
        // Handles start at 1 and only increase, so -1 never collides with a valid handle and a
        // closed handle is never reused.
        val handle = handleSeq.getAndIncrement()
        synchronized(openPorts) { openPorts[handle] = port }
        Log.i(TAG, "Opened USB serial ${driver.device.deviceName} baud=$baud handle=$handle")
        return handle
    }

    @JvmStatic
    @Throws(IOException::class)
    fun write(handle: Int, data: ByteArray) {
        // The lock guards only the map lookup; the write itself runs unlocked, so a concurrent
        // close can close the port mid-write and surface as an IOException.
        val port = synchronized(openPorts) { openPorts[handle] }
            ?: throw IllegalStateException("Invalid handle $handle")
        // Each write times out after 1000 ms.
        port.write(data, 1000)
    }

    @JvmStatic
    fun close(handle: Int) {
        // Closing an unknown or already closed handle does nothing, so repeated close calls are
        // harmless.
        val port = synchronized(openPorts) { openPorts.remove(handle) } ?: return
        runCatching { port.close() }.onFailure { Log.w(TAG, "close($handle): ${it.message}") }
    }

    /**
     * Blocks until Android either grants or denies USB permission for the
     * given device, or the timeout expires. Uses [CompletableDeferred] +
     * [runBlocking], resolved by the permission broadcast receiver.
     */
    @JvmOverloads
    @JvmStatic
    fun requestPermissionBlocking(deviceName: String, timeoutMs: Long = 15_000L): Boolean {
        val context = ctx()
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
            .firstOrNull { it.device.deviceName == deviceName } ?: return false
        if (manager.hasPermission(driver.device)) return true
        // computeIfAbsent makes concurrent callers for the same device share one deferred, so only
        // the first issues a system permission request and all of them see the same answer.
        val deferred = pendingPermissions.computeIfAbsent(deviceName) {
            CompletableDeferred<Boolean>().also {
                requestPermission(context, manager, driver)
            }
        }
        return try {
            // runBlocking parks the calling thread until the receiver completes the deferred or
            // the timeout fires, so this should not be called on a thread that the broadcast
            // itself depends on.
            runBlocking {
                withTimeout(timeoutMs) {
                    deferred.await()
                }
            }
        } catch (_: TimeoutCancellationException) {
            // Dropping the entry lets a later call start a fresh request; a broadcast arriving
            // after this finds nothing to complete.
            pendingPermissions.remove(deviceName)
            Log.w(TAG, "Permission request timed out for $deviceName")
            false
        } catch (e: Exception) {
            pendingPermissions.remove(deviceName)
            Log.w(TAG, "Permission request failed for $deviceName: ${e.message}")
            false
        }
    }

    /**
     * Blocking-ish open: if permission isn't granted yet, awaits the result and
     * then opens, all on the calling thread. Returns -1 if no device matches,
     * the user declined or the request timed out.
     */
    @JvmOverloads
    @JvmStatic
    fun openWithPermission(vendorId: Int, productId: Int, serial: String, baud: Int, timeoutMs: Long = 15_000L): Int {
        val manager = ctx().getSystemService(Context.USB_SERVICE) as UsbManager
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
            .firstOrNull { d ->
                d.device.vendorId == vendorId &&
                    d.device.productId == productId &&
                    (serial.isEmpty() || safeSerial(d) == serial)
            } ?: return -1
        if (!manager.hasPermission(driver.device)) {
            // After this returns true the device is looked up again inside open, so it may already
            // be gone and -1 still be returned.
            val granted = requestPermissionBlocking(driver.device.deviceName, timeoutMs)
            if (!granted) return -1
        }
        return open(vendorId, productId, serial, baud)
    }

    private fun requestPermission(
        context: Context,
        manager: UsbManager,
        driver: UsbSerialDriver,
    ) {
        // The system fills the granted flag and device extras read by the receiver into this
        // intent, which an immutable PendingIntent drops, so it is mutable; the explicit package
        // keeps the broadcast aimed at this app.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // Request code 0 with an identical intent means every device shares one PendingIntent; the
        // device is told apart by the extra the system attaches, not by the intent.
        val pi = PendingIntent.getBroadcast(context, 0, intent, flags)
        manager.requestPermission(driver.device, pi)
    }
}
