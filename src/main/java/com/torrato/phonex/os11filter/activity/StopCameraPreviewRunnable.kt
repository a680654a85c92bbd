/*
 * Stops the open camera's preview; does nothing when no camera is open.
 */
package com.torrato.phonex.os11filter.activity

class StopCameraPreviewRunnable(private val cameraLoader: MainActivity.CameraLoader) : Runnable {
    override fun run() {
        cameraLoader.mCameraInstance?.stopPreview()
    }
}
