/*
 * Handles the result of an autofocus pass. It first posts a focus-view update to the UI thread,
 * then returns the camera to continuous-picture focus, or to plain auto focus when continuous is
 * unsupported.
 */
package com.torrato.phonex.os11filter.activity

import android.graphics.Rect
import android.hardware.Camera

import com.torrato.phonex.os11filter.ultils.Ultility

class ManualFocusAutoFocusCallback(val activity: MainActivity,
                                   private val localFocusRect: Rect,
                                   private val localMeteringRect: Rect) : Camera.AutoFocusCallback {
    override fun onAutoFocus(success: Boolean, camera: Camera?) {
        Ultility.log("onAutoFocus success = " + success)
        activity.runOnUiThread(ManualFocusUiRunnable(this))
        // Needs a live camera: either !! assertion throws if the instance or its parameters are
        // null.
        val cameraParams = activity.mCameraLoader.mCameraInstance!!.parameters!!
        if (cameraParams.supportedFocusModes.contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParams.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        } else if (cameraParams.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParams.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
        // The chosen focus mode takes effect only when the parameters are written back here; a
        // null camera skips the write.
        activity.mCameraLoader.mCameraInstance?.parameters = cameraParams
    }
}
