// Stands in for the system's USB permission dialog and the user who answers it. UsbManager's
// requests reach it in place of the system's USB service; when [answer] is set, it answers each
// request as the system does: grants the permission when allowed, then sends the PendingIntent the
// app passed, with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED filled in.
package com.solvetor.android.devices

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import java.lang.reflect.Proxy
import java.util.concurrent.FutureTask
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class UsbPermissionDialog(private val context: Context) {
    private val manager = context.getSystemService(UsbManager::class.java)!!

    /** The user's answer to each request: true allows, false denies, null leaves the dialog open. */
    @Volatile
    var answer: Boolean? = null

    init {
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IUsbManager::class.java)) { _, method, args ->
            if (method.name == "requestDevicePermission") reply(args[0] as UsbDevice, args[2] as PendingIntent)
            null
        }
        ReflectionHelpers.setField(manager, "mService", service)
    }

    private fun reply(device: UsbDevice, intent: PendingIntent) {
        val allow = answer ?: return
        if (allow) shadowOf(manager).addOrUpdateUsbDevice(device, true)
        intent.send(
            context, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow),
        )
    }

    /**
     * Runs [call] on a worker thread, as a caller that waits for the user must, while this (main)
     * thread delivers the broadcasts that reach the main looper; returns what [call] returned.
     */
    fun <T> onWorker(call: () -> T): T {
        val task = FutureTask(call).also { Thread(it).start() }
        while (!task.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return task.get()
    }
}
