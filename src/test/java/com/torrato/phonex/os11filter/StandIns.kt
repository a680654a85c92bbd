/*
 * Two Robolectric shadows that FilterTest installs through @Config. RendererStandIn takes over
 * GPUImage.getBitmapWithFilterApplied: it returns an ARGB_8888 copy of the input instead of
 * rendering off screen. It also appends the GPUImage's current filter to rendered, a static
 * synchronized list that FilterTest clears in setUp and reads afterwards. JpegCamera extends
 * ShadowCamera so that takePicture hands real JPEG bytes to the jpeg callback, counting every call
 * in the static shots.
 */
package com.torrato.phonex.os11filter

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.util.Collections

/**
 * Test-side stand-in for gpuimage's off-screen EGL renderer, which Robolectric lacks: hands back a copy of the
 * bitmap and records which filter it was asked to render with.
 */
@Implements(GPUImage::class)
class RendererStandIn {
    @RealObject
    lateinit var gpuImage: GPUImage

    @Implementation
    fun getBitmapWithFilterApplied(bitmap: Bitmap, recycle: Boolean): Bitmap {
        // Reads the private field named filter, which is what this call would render with. The
        // list is synchronized because thumbnails may be made on a background thread while the
        // test reads it.
        rendered.add(ReflectionHelpers.getField<GPUImageFilter>(gpuImage, "filter"))
        // recycle is ignored and the input bitmap is left untouched; the returned copy is
        // immutable.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }

    companion object {
        val rendered: MutableList<GPUImageFilter> = Collections.synchronizedList(ArrayList())
    }
}

/**
 * Test-side camera that hands takePicture a real 64x48 JPEG (ShadowCamera hands an empty one) and counts shots.
 */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shots++
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val out = ByteArrayOutputStream()
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // The shutter and raw callbacks are never called; only jpeg gets the bytes, along with a
        // null Camera.
        jpeg?.onPictureTaken(out.toByteArray(), null)
    }

    companion object {
        var shots = 0
    }
}
