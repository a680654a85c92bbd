/*
 * Opens the camera with the given id, stores it on the loader, and configures it. Preview and
 * picture sizes come from CameraUltils. The preview view is sized to the full screen width. Focus
 * mode is chosen, stabilisation and the recording hint are turned off, and twilight white balance
 * is used when offered. All configuration is skipped when the camera or its parameters are null.
 * Nothing reaches the camera until the final write-back.
 */
package com.torrato.phonex.os11filter.activity

import android.hardware.Camera

import com.torrato.phonex.os11filter.R
import com.torrato.phonex.os11filter.camera.CameraPreview
import com.torrato.phonex.os11filter.ultils.CameraUltils
import com.torrato.phonex.os11filter.ultils.Ultility

class SetUpBaseCameraRunnable(private val cameraLoader: MainActivity.CameraLoader, private val id: Int) : Runnable {
    override fun run() {
        cameraLoader.mCameraInstance = cameraLoader.getCameraInstance(id)
        val parameters = cameraLoader.mCameraInstance?.parameters

        parameters?.let {
            for (size in parameters.supportedPreviewSizes) {
                Ultility.log("support preview = (" + size.width + ", " + size.height + ")")
            }

            // determinSize supplies both sizes; mPreviewSize must be stored before the layout math
            // below reads it.
            val pair = CameraUltils.determinSize(parameters)

            cameraLoader.mPreviewSize = pair.previewSize
            val pictureSize = pair.pictureSize
            Ultility.log("mPreviewSize = (" + cameraLoader.mPreviewSize.width + ", " + cameraLoader.mPreviewSize.height + ")")
            Ultility.log("mPictureSize = (" + pictureSize.width + ", " + pictureSize.height + ")")

            // set surfaceView size depending on the preview size
            // currently set to full screen width
            val screenWidth = Ultility.getScreenWidth(cameraLoader.activity.baseContext)
            // Preview width over height scales the screen width, as if the preview were turned to
            // portrait: a 1280x720 preview on a 1080 px wide screen gives 1080*1280/720 = 1920.
            val screenHeight = (screenWidth * (cameraLoader.mPreviewSize.width.toFloat()) / (cameraLoader.mPreviewSize.height.toFloat())).toInt()
            cameraLoader.activity.findViewById<CameraPreview>(R.id.cameraPreview).layoutParams.width = screenWidth
            cameraLoader.activity.findViewById<CameraPreview>(R.id.cameraPreview).layoutParams.height = screenHeight

            parameters.setPreviewSize(cameraLoader.mPreviewSize.width, cameraLoader.mPreviewSize.height)

            // Prefers continuous-picture focus and falls back to auto; if neither is supported,
            // the existing mode is kept.
            if (parameters.supportedFocusModes.contains(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            } else if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }

            parameters.setPictureSize(pictureSize.width, pictureSize.height)
            if (parameters.isVideoStabilizationSupported) {
                parameters.setVideoStabilization(false)
            }
            parameters.setRecordingHint(false)
            // The loop logs every mode, but it changes the setting only when twilight appears in
            // the list.
            for (whiteBalance in parameters.supportedWhiteBalance) {
                Ultility.log("supportWhiteBalance = " + whiteBalance)
                if (whiteBalance == Camera.Parameters.WHITE_BALANCE_TWILIGHT) {
                    parameters.whiteBalance = Camera.Parameters.WHITE_BALANCE_TWILIGHT
                }
            }
            cameraLoader.mCameraInstance?.parameters = parameters
        }
    }
}
