// Stands in for the system's media-projection service: the IMediaProjection that a MediaProjection
// is built on, as the system hands it over once the user agreed to screen capture. [end] ends the
// projection as the system does (the user stopped the capture), reaching the callbacks registered
// on the MediaProjection.
package com.solvetor.android.devices

import android.content.Context
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import java.lang.reflect.Proxy

class MediaProjectionService(context: Context) {
    @Volatile
    private var callback: IMediaProjectionCallback? = null

    private val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
        if (method.name == "start") callback = args[0] as IMediaProjectionCallback
        // Every other call succeeds with a fixed true, 0 or null.
        when (method.returnType) {
            Boolean::class.javaPrimitiveType -> true
            Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as IMediaProjection

    val projection = MediaProjection(context, service)

    fun end() = callback?.onStop()
}
