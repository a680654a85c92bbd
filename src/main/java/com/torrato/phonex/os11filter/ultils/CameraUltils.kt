/*
 * Picks a camera's preview size and a picture size from its Camera.Parameters, so that the still
 * photo keeps the preview's aspect ratio where the camera offers one.
 */
package com.torrato.phonex.os11filter.ultils

import android.hardware.Camera
import kotlin.math.abs

/**
 * Chooses the camera's preview and picture sizes.
 */
@Suppress("DEPRECATION")
object CameraUltils {

    /** The chosen preview and picture sizes. */
    data class SizePair(val previewSize: Camera.Size, val pictureSize: Camera.Size)

    /**
     * The largest preview size, and the largest picture size of the same aspect ratio (the
     * largest picture size when none matches).
     */
    fun determinSize(parameters: Camera.Parameters): SizePair {
        /**
         * The !! throws when the camera lists no preview sizes. Among sizes of equal area, the
         * first listed wins.
         */
        val previewSize = parameters.supportedPreviewSizes.maxByOrNull { it.width * it.height }!!
        val ratio = previewSize.width.toFloat() / previewSize.height
        val pictureSizes = parameters.supportedPictureSizes.sortedByDescending { it.width * it.height }
        /**
         * Ratios within 0.01 count as equal, so a 1920x1080 preview (1.7778) matches 3840x2160 but
         * not 4000x3000 (1.3333). first() throws if there are no picture sizes.
         */
        val pictureSize = pictureSizes.firstOrNull { abs(it.width.toFloat() / it.height - ratio) < 0.01f }
                ?: pictureSizes.first()
        return SizePair(previewSize, pictureSize)
    }
}
