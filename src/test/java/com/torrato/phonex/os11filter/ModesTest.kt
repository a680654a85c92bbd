/*
 * Checks MainActivity's camera controls by sending synthetic touches to focusView and clicking
 * views on a 360x740 dp xhdpi screen. It covers mode switching by tap and swipe, the square-mode
 * bars, the video top bar, the panorama hand-off, flash options, pinch zoom, tap-to-focus and the
 * grid toggle. setUp gives each test a fresh activity from Phone.start. camera always reads the
 * Camera that mCameraLoader currently holds, because it can be replaced, as after a pause and
 * resume. touch, swipe and pinch build MotionEvents on one increasing clock, so gesture detectors
 * see real time gaps between events.
 */
package com.torrato.phonex.os11filter

import android.hardware.Camera
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.camera.panorama.PanoramaActivity
import com.torrato.phonex.os11filter.activity.MainActivity
import com.torrato.phonex.os11filter.custom.OptionView
import com.torrato.phonex.os11filter.enum_.CameraMode
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Camera modes, panorama, flash, zoom and focus, grid: what FocusView and OptionView drive. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ModesTest {
    /**
     * Set anew in every setUp, so no activity state carries over between tests.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Read fresh on every use rather than cached, because the panorama test expects a new Camera
     * after resume. The !! throws when the loader holds no camera.
     */
    private val camera: Camera get() = activity.mCameraLoader.mCameraInstance!!
    /**
     * One event clock for all gestures in a test. touch only moves it forward, so every event is
     * later than the one before.
     */
    private var time = SystemClock.uptimeMillis()

    @Before
    fun setUp() {
        Phone.setUp()
        controller = Phone.start()
    }

    /**
     * Gives the resource id Robolectric recorded for the drawable, which tells which icon the
     * ImageView shows.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    /**
     * Builds one MotionEvent with one finger per point, with pointer ids 0, 1 and so on in point
     * order, and dispatches it to focusView. after is the gap in milliseconds since the previous
     * event, 20 by default.
     */
    private fun touch(action: Int, vararg points: Pair<Int, Int>, after: Long = 20) {
        time += after
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first.toFloat(); y = points[it].second.toFloat(); pressure = 1f; size = 1f } }
        val event = MotionEvent.obtain(time, time, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.focusView.dispatchTouchEvent(event)
        // obtain takes the event from a shared pool, so it is handed back once dispatched.
        event.recycle()
    }

    /**
     * A horizontal swipe along y=700 made of three events 20 ms apart. The tests expect 100 to 600
     * to move the mode one way and 600 to 100 to move it back.
     */
    private fun swipe(fromX: Int, toX: Int) {
        touch(MotionEvent.ACTION_DOWN, fromX to 700)
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2 to 700)
        touch(MotionEvent.ACTION_UP, toX to 700)
        Phone.idle(activity)
    }

    private fun pinch() {
        // The action for a second finger going down: ACTION_POINTER_DOWN, with pointer index 1
        // packed in above ACTION_POINTER_INDEX_SHIFT.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(MotionEvent.ACTION_DOWN, 360 to 600)
        touch(second, 360 to 600, 360 to 800)
        // The two fingers start 200 px apart (600 and 800) and spread to 600 px and then 1000 px,
        // which is a spreading pinch. The second finger lifts 500 ms later.
        touch(MotionEvent.ACTION_MOVE, 360 to 400, 360 to 1000)
        touch(MotionEvent.ACTION_MOVE, 360 to 200, 360 to 1200)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 360 to 200, 360 to 1200, after = 500)
        touch(MotionEvent.ACTION_UP, 360 to 200)
    }

    /**
     * Finds the option_view child whose text equals label. single throws when none or more than
     * one match, so labels must be unique among the options shown.
     */
    private fun option(label: String) = (0 until activity.option_view.childCount)
            .map { activity.option_view.getChildAt(it) as TextView }.single { it.text == label }

    private fun click(view: View) {
        view.performClick()
        // Idling lets posted work and mode animations finish before the asserts read layout or
        // state.
        Phone.idle(activity)
    }

    @Test
    fun tapsAndSwipesChangeModeAndSquareBars() {
        click(activity.ll_square)
        assertEquals(CameraMode.SQUARE_MODE, activity.cameraMode)
        assertEquals(View.VISIBLE, activity.tv_square.visibility)
        assertEquals(View.INVISIBLE, activity.tv_photo.visibility)
        assertEquals(R.drawable.square2, activity.imv_square.resId())
        assertEquals(R.drawable.camera1, activity.imv_photo.resId())
        // Square mode leaves a width-by-width square between the top and bottom containers and
        // splits the rest into two equal bars. The screen is 360 dp at xhdpi, so it is 720 px
        // wide; if 1200 px remain, each bar is (1200 - 720) / 2 = 240 px.
        val remain = activity.fl_rootview_container.height - activity.fl_top_container.height - activity.ll_bottom_container.height
        val bar = (remain - activity.resources.displayMetrics.widthPixels) / 2
        assertTrue(bar > 0)
        assertEquals(bar to bar, activity.square_top_view.height to activity.square_bottom_view.height)
        swipe(100, 600)
        assertEquals(CameraMode.PORTRAIT_MODE, activity.cameraMode)
        assertEquals(View.VISIBLE, activity.tv_portrait.visibility)
        assertEquals(R.drawable.portrait2, activity.imv_portrait.resId())
        // Leaving square mode collapses both bars to 0.
        assertEquals(0 to 0, activity.square_top_view.height to activity.square_bottom_view.height)
        swipe(600, 100)
        assertEquals(CameraMode.SQUARE_MODE, activity.cameraMode)
    }

    @Test
    fun videoModeSwapsTopBarAndFeedsMovieWriter() {
        click(activity.ll_video)
        assertEquals(CameraMode.VIDEO_MODE, activity.cameraMode)
        assertEquals(View.VISIBLE, activity.tv_video.visibility)
        assertEquals(R.drawable.video2, activity.imv_video.resId())
        assertEquals(View.VISIBLE, activity.fl_top_video.visibility)
        assertEquals(View.GONE, activity.ll_top_photo.visibility)
        // In video mode the preview draws through mMovieWriter itself, with no other filter before
        // it.
        assertSame(activity.mMovieWriter, ReflectionHelpers.getField(activity.mGPUImage, "filter"))
        swipe(600, 100)
        assertEquals(CameraMode.PHOTO_MODE, activity.cameraMode)
        assertEquals(View.VISIBLE, activity.ll_top_photo.visibility)
        assertEquals(View.GONE, activity.fl_top_video.visibility)
    }

    @Test
    fun modeChangeRefusedWhileFilterChooserOpen() {
        // While the chooser is open, neither a mode tap nor a swipe may change the mode. tv_video
        // staying INVISIBLE shows the tap was ignored.
        click(activity.imv_filter)
        assertTrue(activity.isFilterChooserShow)
        click(activity.ll_video)
        swipe(600, 100)
        assertEquals(CameraMode.PHOTO_MODE, activity.cameraMode)
        assertEquals(View.INVISIBLE, activity.tv_video.visibility)
    }

    @Test
    fun panoramaStopsPreviewAndResumeRestoresMode() {
        click(activity.ll_square)
        // Preview is started by hand so the test can see that opening panorama stops it.
        camera.startPreview()
        val old = camera
        click(activity.ll_panorama)
        // Robolectric records an activity started for a result instead of running it, so only the
        // intent's target class is checked.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PanoramaActivity::class.java.name, started.intent.component!!.className)
        assertFalse(shadowOf(old).isPreviewing)
        // Pause and resume are expected to reopen the camera as a different, unreleased Camera,
        // while keeping SQUARE, the mode chosen before panorama.
        controller.pause().resume()
        Phone.idle(activity)
        assertEquals(CameraMode.SQUARE_MODE, activity.cameraMode)
        assertNotSame(old, camera)
        assertFalse(shadowOf(camera).isReleased)
    }

    @Test
    fun flashOptionsSetFlashAndVideoTorch() {
        // Each option label is paired with the Camera.Parameters flash-mode string it must set.
        // The option view must show the flash options when opened and hide after a choice.
        for ((label, mode) in listOf("On" to "on", "Off" to "off", "Auto" to "auto")) {
            click(activity.imv_default_flash)
            assertTrue(activity.option_view.isShow())
            assertEquals(OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_FLASH, activity.option_view.optionViewType)
            click(option(label))
            assertEquals(mode, camera.parameters.flashMode)
            assertFalse(activity.option_view.isShow())
        }
        // The video flash button has its own icon. Its On must set torch, the continuous light
        // used while filming, and Off must set off.
        click(activity.ll_video)
        click(activity.ic_flash_video)
        click(option("On"))
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        click(activity.ic_flash_video)
        click(option("Off"))
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
    }

    @Test
    fun pinchZoomsExceptInPortrait() {
        // Phone.setUp made zoom 0 with max-zoom 60, so any positive zoom shows that the pinch
        // reached the camera.
        pinch()
        val zoom = camera.parameters.zoom
        assertTrue(zoom > 0)
        // Portrait mode is expected to set zoom 30 and ignore pinches. Going back to photo mode
        // must restore the zoom from before portrait.
        click(activity.ll_portrait)
        assertEquals(30, camera.parameters.zoom)
        pinch()
        assertEquals(30, camera.parameters.zoom)
        click(activity.ll_photo)
        assertEquals(zoom, camera.parameters.zoom)
    }

    @Test
    fun tapFocusesUntilAutoFocusCompletes() {
        val centre = activity.cameraPreview.width / 2 to activity.cameraPreview.height / 2
        touch(MotionEvent.ACTION_DOWN, centre)
        touch(MotionEvent.ACTION_UP, centre)
        val p = camera.parameters
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.focusMode)
        // Camera focus areas use coordinates from -1000 to 1000 with 0 at the preview's centre. A
        // tap at the centre therefore gives an area centred within 2 of 0, which allows for
        // rounding.
        val area = p.focusAreas.single().rect
        assertTrue(Math.abs(area.centerX()) <= 2 && Math.abs(area.centerY()) <= 2)
        assertEquals(1, p.meteringAreas.size)
        // ShadowCamera records the autoFocus request. Invoking its callback with success ends the
        // focus: the drawn rectangle is cleared and focus returns to continuous-picture.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        assertNotNull(activity.focusView.getCurrentFocusRect())
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        Phone.idle(activity)
        assertNull(activity.focusView.getCurrentFocusRect())
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.parameters.focusMode)
    }

    @Test
    fun gridButtonTogglesGrid() {
        // Each click flips the grid. focusView draws it and the button shows as selected, and a
        // second click turns both off.
        click(activity.imv_default_grid)
        assertTrue(activity.focusView.getShouldDrawGridView())
        assertTrue(activity.imv_default_grid.isSelected)
        click(activity.imv_default_grid)
        assertFalse(activity.focusView.getShouldDrawGridView())
        assertFalse(activity.imv_default_grid.isSelected)
    }
}
