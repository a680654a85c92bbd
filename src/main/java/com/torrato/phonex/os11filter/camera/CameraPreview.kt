package com.torrato.phonex.os11filter.camera

import android.content.Context
import android.util.AttributeSet
import jp.co.cyberagent.android.gpuimage.GLTextureView

/**
 * The texture view that GPUImage draws the filtered camera preview into.
 */
class CameraPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        GLTextureView(context, attrs)
