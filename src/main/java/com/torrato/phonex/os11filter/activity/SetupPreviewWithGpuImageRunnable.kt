/*
 * Connects the open camera to GPUImage. In video mode the movie writer is set as the filter;
 * otherwise the filter at the activity's current index is used. Display orientation is passed
 * along, and so is a horizontal flip for front-facing cameras. With no camera open, only the
 * filter is set.
 */
package com.torrato.phonex.os11filter.activity

import android.hardware.Camera

import com.torrato.phonex.os11filter.enum_.CameraMode
import com.torrato.phonex.os11filter.gpuimage.CameraHelper

class SetupPreviewWithGpuImageRunnable(private val cameraLoader: MainActivity.CameraLoader) : Runnable {
    override fun run() {

        // Orientation and facing are both looked up for mCurrentCameraId, so it must match the
        // opened camera.
        val orientation = cameraLoader.activity.mCameraHelper
                .getCameraDisplayOrientation(cameraLoader.activity,
                        cameraLoader.mCurrentCameraId)
        val cameraInfo = CameraHelper.CameraInfo2()
        cameraLoader.activity.mCameraHelper.getCameraInfo(cameraLoader.mCurrentCameraId, cameraInfo)
        val flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT

        if (cameraLoader.activity.cameraMode == CameraMode.VIDEO_MODE) {
            cameraLoader.activity.mGPUImage.setFilter(cameraLoader.activity.mMovieWriter)
        } else {
            cameraLoader.activity.mGPUImage.setFilter(getFilterFromFilterList(cameraLoader.activity.baseContext, cameraLoader.activity.mFilterIndex))
        }

        cameraLoader.mCameraInstance?.let { cameraInstance ->
            cameraLoader.activity.mGPUImage.setUpCamera(cameraInstance,
                    orientation, flipHorizontal, false)
        }

    }
}
