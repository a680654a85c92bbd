package com.torrato.phonex.os11filter.activity

import android.net.Uri

import jp.co.cyberagent.android.gpuimage.GPUImage

/**
 * A single stateless instance serves every save, and the saved Uri is ignored.
 */
object TakePhotoPictureSavedListener : GPUImage.OnPictureSavedListener {
    override fun onPictureSaved(uri: Uri) {
        // nothing to do once the picture is saved
    }
}
