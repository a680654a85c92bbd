package com.torrato.phonex.os11filter

import android.graphics.BitmapFactory
import android.media.MediaActionSound
import android.os.Environment
import com.torrato.phonex.os11filter.activity.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RendererStandIn::class, JpegCamera::class], instrumentedPackages = ["jp.co.cyberagent.android.gpuimage"])
class CaptureTest {
    private val pictures = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MainActivity.CAMERA_DIR)

    @Before
    fun setUp() {
        Phone.setUp()
        JpegCamera.shots = 0
        RendererStandIn.rendered.clear()
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @Test
    fun photoIsTurnedFilteredAndSaved() {
        val activity = Phone.start().get()
        activity.imv_shot.performClick()
        Phone.idle(activity)
        val saved = pictures.listFiles()!!.single()
        assert(saved.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        val bitmap = saved.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(48 to 64, bitmap.width to bitmap.height)
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        assertFalse(activity.isCapturing)
    }
}
