/*
 * Shows a filtered thumbnail in the rounded imv_gallery view; it touches a view, so it must run on
 * the UI thread.
 */
package com.torrato.phonex.os11filter.activity

import android.graphics.Bitmap

import com.makeramen.roundedimageview.RoundedImageView
import com.torrato.phonex.os11filter.R

class TakePhotoThumbnailUpdate(private val task: TakePhotoTask,
                               private val filterThumbBmp: Bitmap) : Runnable {
    override fun run() {
        task.activity.findViewById<RoundedImageView>(R.id.imv_gallery).setImageBitmap(filterThumbBmp)
    }
}
