/*
 * Starts the preview of the open camera; does nothing when no camera is open.
 */
package com.torrato.phonex.os11filter.activity

class StartCameraPreviewRunnable(private val cameraLoader: MainActivity.CameraLoader) : Runnable {
    override fun run() {
        cameraLoader.mCameraInstance?.startPreview()
    }
}
