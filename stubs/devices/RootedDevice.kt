// Stands in for a rooted device's side of root screen capture: its H.264 decoder, Robolectric's
// ShadowMediaCodec configured for video/avc, counting the bytes it is fed (it renders nothing);
// and a view of stubs/bin/screenrecord's runs, which note their starts in $SCREENRECORD_LOG.
package com.solvetor.android.devices

import android.media.MediaFormat
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.shadows.ShadowMediaCodec

class RootedDevice {
    val bytesDecoded = AtomicLong()
    private val startLog = File(System.getenv("SCREENRECORD_LOG"))

    init {
        startLog.delete()
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(65536, 65536) { input, _ ->
                bytesDecoded.addAndGet(input.remaining().toLong())
                input.position(input.limit())
            },
        )
    }

    fun screenrecordStarts(): Int = if (startLog.exists()) startLog.readLines().size else 0

    fun screenrecordRunning(): Boolean = ProcessBuilder("pgrep", "-x", "screenrecord").start().waitFor() == 0
}
