/*
 * Wraps the static android.hardware.Camera calls so that callers work with camera ids. It can
 * count the cameras, open one, and copy a camera's facing and sensor orientation into a
 * CameraInfo2. It also combines those values with the display rotation to get the preview's
 * display orientation.
 */
package com.torrato.phonex.os11filter.gpuimage

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.view.Surface

/**
 * Opens cameras and reads their facing and orientation through android.hardware.Camera.
 */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
class CameraHelper(context: Context) {

    fun getNumberOfCameras(): Int = Camera.getNumberOfCameras()

    /**
     * Camera.open throws when the camera is unavailable. The caller owns the returned Camera and
     * must release it.
     */
    fun openCamera(id: Int): Camera = Camera.open(id)

    fun getCameraInfo(cameraId: Int, cameraInfo: CameraInfo2) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        cameraInfo.facing = info.facing
        cameraInfo.orientation = info.orientation
    }

    /**
     * The clockwise rotation for Camera.setDisplayOrientation from the display's rotation and the
     * sensor's orientation; the front camera's result is mirrored.
     */
    fun getCameraDisplayOrientation(activity: Activity, cameraId: Int): Int {
        // The display rotation in degrees; any other value counts as 0.
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val info = CameraInfo2()
        getCameraInfo(cameraId, info)
        // Front camera: 360 minus the sum, for mirroring, so sensor 270 at rotation 0 gives (360 -
        // 270) % 360 = 90. Back camera: sensor minus rotation, so sensor 90 at rotation 90 gives
        // 0. The final % 360 turns 360 into 0.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }

    /** A camera's facing and sensor orientation in degrees. */
    class CameraInfo2 {
        var facing = 0
        var orientation = 0
    }
}
