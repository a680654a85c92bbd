/*
 * Robolectric tests that drive MainActivity through its buttons and check what lands on disk, what
 * shows on screen and which sounds play. Graphics run in native mode, and the GPUImage package is
 * instrumented so that the RendererStandIn and JpegCamera shadows act on its classes.
 * JpegCamera.shots counts the pictures taken, and setUp resets it and the rendered list before
 * each test. Timed behaviour such as the countdown and the recording clock is checked by stepping
 * the main looper with advance.
 */
package com.torrato.phonex.os11filter

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaActionSound
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedDrawable
import com.torrato.phonex.os11filter.activity.GalleryActivity
import com.torrato.phonex.os11filter.activity.MainActivity
import com.torrato.phonex.os11filter.activity.getLatestImage
import com.torrato.phonex.os11filter.enum_.CameraMode
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Photo, self-timer, video, gallery and back, each driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RendererStandIn::class, JpegCamera::class], instrumentedPackages = ["jp.co.cyberagent.android.gpuimage"])
class CaptureTest {
    /**
     * The folder the app saves into, the same one GalleryActivity and getLatestImage list.
     */
    private val pictures = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MainActivity.CAMERA_DIR)

    @Before
    fun setUp() {
        Phone.setUp()
        JpegCamera.shots = 0
        RendererStandIn.rendered.clear()
        // Runs each AsyncTask body at once on the posting thread, so background saves have written
        // their files before the test looks.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @Test
    fun photoIsTurnedFilteredAndSaved() {
        val activity = Phone.start().get()
        activity.imv_shot.performClick()
        Phone.idle(activity)
        // Exactly one file is saved, named IMG_ followed by eight digits, an underscore, six
        // digits and .jpg.
        val saved = pictures.listFiles()!!.single()
        assert(saved.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        val bitmap = saved.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // 48x64 is the turned picture. The 150x200 thumbnail checked below is that picture scaled
        // by 200 / 64 = 3.125.
        assertEquals(48 to 64, bitmap.width to bitmap.height)
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        assertFalse(activity.isCapturing)
        val thumb = (activity.imv_gallery.drawable as RoundedDrawable).sourceBitmap
        assertEquals(150 to 200, thumb.width to thumb.height)
        // With isCapturing forced to true, a second click takes no picture, so shots stays at 1.
        activity.isCapturing = true
        activity.imv_shot.performClick()
        Phone.idle(activity)
        assertEquals(1, JpegCamera.shots)
    }

    @Test
    fun squareModeSavesASquarePicture() {
        val activity = Phone.start().get()
        activity.ll_square.performClick()
        Phone.idle(activity)
        activity.imv_shot.performClick()
        Phone.idle(activity)
        val bitmap = pictures.listFiles()!!.single().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Square mode crops the 48x64 picture to its 48-pixel short side.
        assertEquals(48 to 48, bitmap.width to bitmap.height)
    }

    @Test
    fun selfTimerCountsDownThenShootsAndATapCancels() {
        val activity = Phone.start().get()
        // Pauses the choreographer so animation frames run only as advance moves the looper clock.
        ShadowChoreographer.setPaused(true)
        // Opens the timer options and taps the cell labelled 3s.
        activity.imv_default_timer_selector.performClick()
        (0 until activity.option_view.childCount).map { activity.option_view.getChildAt(it) as TextView }
                .first { it.text == "3s" }.performClick()
        activity.imv_shot.performClick()
        // The countdown shows 3 at once, 2 by 800 ms and 1 by 1800 ms. No shot is taken until the
        // next 1000 ms, by 2800 ms.
        for ((ms, shown) in listOf(0L to "3", 800L to "2", 1000L to "1")) {
            advance(ms)
            assertEquals(shown, activity.tv_countdown.text.toString())
        }
        assertEquals(0, JpegCamera.shots)
        advance(1000)
        assertEquals(1, JpegCamera.shots)

        // A second tap during the countdown, after 800 ms or after 300 ms, cancels it: no shot
        // even after 10 s.
        activity.imv_shot.performClick()
        advance(800)
        activity.imv_shot.performClick()
        advance(10_000)
        assertEquals(1, JpegCamera.shots)

        activity.imv_shot.performClick()
        advance(300)
        activity.imv_shot.performClick()
        advance(10_000)
        assertEquals(1, JpegCamera.shots)
        // After a cancelled countdown the mode switch still responds.
        activity.ll_square.performClick()
        assertEquals(CameraMode.SQUARE_MODE, activity.cameraMode)
    }

    @Test
    fun videoAsksForAudioThenRecordsCountsAndStops() {
        val activity = Phone.start().get()
        // Without RECORD_AUDIO, the first click on the shot button only asks for it and does not
        // start recording.
        activity.ll_video.performClick()
        Phone.idle(activity)
        activity.imv_shot.performClick()
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(activity.isRecording)

        shadowOf(Phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.imv_shot.performClick()
        assertTrue(activity.isRecording)
        // Recording swaps the shot icon to the stop selector and plays the start sound once.
        assertEquals(R.drawable.camera_video_stop_selector, shadowOf(activity.imv_shot.drawable).createdFromResId)
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING))
        advance(500)
        // The clock is first read after 500 ms, so it may show 0 or 1. From there each 1000 ms
        // adds one second, and 60 s later it reads start + 61, past a minute boundary.
        val start = activity.recordedSeconds()
        assertTrue(start <= 1)
        advance(1000)
        assertEquals(start + 1, activity.recordedSeconds())
        advance(60_000)
        assertEquals(start + 61, activity.recordedSeconds())

        // Stopping asks the media scanner to index the new VID_ .mp4 in Pictures/BeautyCamera and
        // plays the stop sound once.
        activity.imv_shot.performClick()
        assertFalse(activity.isRecording)
        val scan = shadowOf(Phone.app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertTrue(scan.data!!.path!!.matches(Regex(".*/Pictures/BeautyCamera/VID_\\d{8}_\\d{6}\\.mp4")))
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING))
    }

    @Test
    fun pauseStopsTheRecording() {
        shadowOf(Phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Phone.start()
        val activity = controller.get()
        activity.ll_video.performClick()
        Phone.idle(activity)
        activity.imv_shot.performClick()
        advance(2500)
        // Pausing 2.5 s into a recording stops it, resets the clock text to 00:00 and restores the
        // record icon. The 3 s that follow show that the clock does not start again.
        controller.pause()
        advance(3000)
        assertFalse(activity.isRecording)
        assertEquals("00:00", activity.tv_record_time.text.toString())
        assertEquals(R.drawable.camera_video_selector, shadowOf(activity.imv_shot.drawable).createdFromResId)
    }

    @Test
    fun galleryButtonShowsTheNewestAndOpensTheGallery() {
        // With no saved pictures, the newest path is the empty string.
        assertEquals("", getLatestImage(Phone.app))
        pictures.mkdirs()
        // Last-modified times of 1e9, 3e9 and 2e9 ms make the second file, age 3, the newest,
        // whatever order the listing returns.
        val saved = listOf(1, 3, 2).map { age ->
            File(pictures, "IMG_$age.jpg").apply { createNewFile(); setLastModified(age * 1_000_000_000L) }
        }
        assertEquals(saved[1].absolutePath, getLatestImage(Phone.app))

        val activity = Phone.start().get()
        // Reads the field model from the gallery button's tag by reflection; it must be the newest
        // path.
        assertEquals(saved[1].absolutePath, ReflectionHelpers.getField<Any>(activity.imv_gallery.tag, "model"))
        activity.imv_gallery.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        // Builds GalleryActivity from the intent MainActivity started and takes the RecyclerView
        // set as its content. Three files give three items.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        val list = gallery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        assertEquals(3, list.adapter.itemCount)
    }

    @Test
    fun backFinishesTheActivity() {
        val activity = Phone.start().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Lets time pass in 10 ms steps, so that delayed posts and animation frames run when due. */
    private fun advance(ms: Long) = repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    private fun MainActivity.recordedSeconds(): Int {
        // Turns the mm:ss clock text into seconds, so 01:15 is 75. The !! fails the test when the
        // text is not exactly two digits, a colon and two digits.
        val (m, s) = Regex("(\\d\\d):(\\d\\d)").matchEntire(tv_record_time.text)!!.destructured
        return m.toInt() * 60 + s.toInt()
    }
}
