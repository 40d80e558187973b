package com.solvetor.android

/**
 * Receives captured frames on the app's Python side, which implements this interface and hands it
 * to [ScreenCapture] and [RootScreenrecord]. Pixels are packed RGBA, 4 bytes per pixel.
 */
interface PythonBridge {
    /** A frame from [ScreenCapture] (MediaProjection path). */
    fun pushFrame(pixels: ByteArray, width: Int, height: Int)

    /** A frame from [RootScreenrecord] (root screenrecord path). */
    fun pushRootFrame(pixels: ByteArray, width: Int, height: Int)
}
