/*
 * Handles the JPEG bytes of one shot on the camera callback. It plays the shutter sound on the UI
 * thread, then decodes and rotates the image and, in square mode, crops it to a centred square. It
 * then makes two GPUImage renders, each with a fresh filter for the activity's current filter
 * index: one is saved to the pictures folder, the other is a scaled thumbnail posted back to the
 * UI. Whether or not decoding succeeds, it restarts the camera preview and posts
 * TakePhotoCaptureReset.
 */
package com.torrato.phonex.os11filter.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera

import com.torrato.phonex.os11filter.enum_.CameraMode
import jp.co.cyberagent.android.gpuimage.GPUImage

/**
 * Receives the JPEG of a shot: turns it by `rotation`, crops it square in square mode, saves it
 * with the selected filter, shows a filtered thumbnail, then restarts the preview.
 */
class TakePhotoTask(val activity: MainActivity, private val rotation: Int) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        activity.runOnUiThread(TakePhotoSoundRunnable)

        // Null or undecodable bytes give null, which skips the save and the thumbnail, but the
        // preview is still restarted below.
        val decoded = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (decoded != null) {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            // A 90 or 270 degree turn swaps width and height, so 64x48 becomes 48x64, and the true
            // flag filters the rotated pixels.
            var bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            if (activity.cameraMode == CameraMode.SQUARE_MODE) {
                val size = Math.min(bitmap.width, bitmap.height)
                // Centre crop to the shorter side: for 48x64, size is 48 and the offsets are 0 and
                // (64 - 48) / 2 = 8.
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
            }

            // getOutputMediaFile names the picture in Pictures/<CAMERA_DIR>; saveToPictures renders the
            // filter and writes it there in the background.
            val saveGPUImage = GPUImage(activity.baseContext)
            saveGPUImage.setFilter(getFilterFromFilterList(activity.baseContext, activity.mFilterIndex))
            // When getOutputMediaFile returns null nothing is saved, but the thumbnail is still
            // made.
            activity.getOutputMediaFile(activity.MEDIA_TYPE_IMAGE)?.let {
                saveGPUImage.saveToPictures(bitmap, MainActivity.CAMERA_DIR, it.name, TakePhotoPictureSavedListener)
            }

            // A separate GPUImage and filter, so the thumbnail does not share GL state with the save.
            val scale = THUMB_SIZE / Math.max(bitmap.width, bitmap.height)
            // Scale fits the longer side to THUMB_SIZE: 48x64 gives 200 / 64 = 3.125 and a 150x200
            // thumbnail. The max(1, ...) keeps a very thin image at least one pixel on each side.
            val thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * scale).toInt()),
                    Math.max(1, (bitmap.height * scale).toInt()), true)
            val thumbGPUImage = GPUImage(activity.baseContext)
            thumbGPUImage.setFilter(getFilterFromFilterList(activity.baseContext, activity.mFilterIndex))
            // The filter is rendered here on the callback thread, and only the finished bitmap is
            // handed to TakePhotoThumbnailUpdate on the UI thread.
            activity.runOnUiThread(TakePhotoThumbnailUpdate(this, thumbGPUImage.getBitmapWithFilterApplied(thumb)))
        }

        // takePicture stops the preview.
        activity.mCameraLoader.startCameraPreview()
        activity.runOnUiThread(TakePhotoCaptureReset(this))
    }

    private companion object {
        /**
         * A Float, so the scale division above is not integer division.
         */
        const val THUMB_SIZE = 200f
    }
}
