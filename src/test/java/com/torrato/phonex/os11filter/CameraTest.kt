/*
 * Robolectric tests of the camera layer, run through MainActivity, CameraHelper and CameraUltils.
 * Each test calls Phone.setUp, optionally without permission or without camera hardware, and
 * starts MainActivity with Phone.start. It then checks the opened Camera through the camera
 * extension, ShadowCamera's last opened id and the released flag on camera shadows. Phone.idle
 * runs before any check on work that a click, grant or resume sets off.
 */
package com.torrato.phonex.os11filter

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.Camera
import android.support.v7.app.AlertDialog
import android.view.Surface
import com.torrato.phonex.os11filter.activity.MainActivity
import com.torrato.phonex.os11filter.gpuimage.CameraHelper
import com.torrato.phonex.os11filter.ultils.CameraUltils
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import java.time.Duration

/** The camera layer: opening, permission, no hardware, switching, life cycle, size and orientation rules. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Null while no camera is open, such as after pause or before the permission is granted.
     */
    private val MainActivity.camera get() = mCameraLoader.mCameraInstance

    @Test
    fun startOpensAndConfiguresBackCamera() {
        Phone.setUp()
        val activity = Phone.start().get()
        // The back camera, id 0, opens with a 1920x1080 preview and a 3840x2160 picture, both
        // 16:9. The preview view is as wide as the screen, with its height scaled by 1920 / 1080,
        // so a width of 1080 gives a height of 1920.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        val p = activity.camera!!.parameters
        assertEquals(1920 to 1080, p.previewSize.let { it.width to it.height })
        assertEquals(3840 to 2160, p.pictureSize.let { it.width to it.height })
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, p.focusMode)
        assertEquals(Camera.Parameters.WHITE_BALANCE_TWILIGHT, p.whiteBalance)
        val width = activity.resources.displayMetrics.widthPixels
        val params = activity.cameraPreview.layoutParams
        assertEquals(width to width * 1920 / 1080, params.width to params.height)
    }

    @Test
    fun withoutPermissionAsksThenOpensOnGrant() {
        Phone.setUp(grant = false)
        val activity = Phone.start().get()
        // Both permissions are asked in one request, and no camera is open yet. Granting both
        // opens camera 0 within 600 ms of looper time.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                request.requestedPermissions)
        assertNull(activity.camera)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(2) { PackageManager.PERMISSION_GRANTED })
        Phone.idle(activity, Duration.ofMillis(600))
        assertNotNull(activity.camera)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun withoutCameraNoCameraDialogFinishes() {
        Phone.setUp(camera = false)
        val activity = Phone.start().get()
        // The no-camera dialog cannot be cancelled, so its positive button is the only way out,
        // and pressing it finishes the activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertNull(activity.camera)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.idle(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun switchCameraCyclesBackAndFront() {
        Phone.setUp()
        val activity = Phone.start().get()
        val back = activity.camera!!
        // Each switch releases the old camera before the other id opens, going 0 to 1 to 0, and
        // the last camera opened is still live.
        activity.imv_switch_camera.performClick()
        Phone.idle(activity)
        assertTrue(shadowOf(back).isReleased)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val front = activity.camera!!
        activity.imv_switch_camera.performClick()
        Phone.idle(activity)
        assertTrue(shadowOf(front).isReleased)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertFalse(shadowOf(activity.camera!!).isReleased)
    }

    @Test
    fun pauseReleasesAndResumeReopens() {
        Phone.setUp()
        val controller = Phone.start()
        val activity = controller.get()
        val old = activity.camera!!
        // Pause releases the camera and clears it. Resume opens a new instance, not the released
        // one.
        controller.pause()
        assertNull(activity.camera)
        assertTrue(shadowOf(old).isReleased)
        controller.resume()
        Phone.idle(activity)
        assertNotSame(old, activity.camera!!)
        assertFalse(shadowOf(activity.camera!!).isReleased)
    }

    @Test
    fun determinSizePicksLargestOfPreviewRatio() {
        Phone.setUp()
        val p = Camera.open(0).parameters
        // Writes the shadow parameters' size lists as comma-separated WxH strings, then flattens
        // the result to preview width and height followed by picture width and height.
        fun sizes(preview: String, picture: String) = CameraUltils.determinSize(p.apply {
            set("preview-size-values", preview)
            set("picture-size-values", picture)
        }).let { listOf(it.previewSize.width, it.previewSize.height, it.pictureSize.width, it.pictureSize.height) }
        // 4000x3000 is larger but 4:3, so 3840x2160 matches the 1920x1080 preview.
        assertEquals(listOf(1920, 1080, 3840, 2160), sizes("640x480,1920x1080,1280x720", "1920x1080,4000x3000,3840x2160"))
        // The largest preview, 1280x960, is 4:3, so 1600x1200 beats the larger 1920x1080.
        assertEquals(listOf(1280, 960, 1600, 1200), sizes("1280x960,640x360", "1920x1080,1600x1200,800x600"))
        // No picture size is 16:9, so the largest, 4000x3000, is taken.
        assertEquals(listOf(1920, 1080, 4000, 3000), sizes("1920x1080", "4000x3000,640x480"))
    }

    @Test
    fun displayOrientationFollowsRotationAndMirrorsFront() {
        Phone.setUp()
        val activity = Phone.start().get()
        val helper = CameraHelper(activity)
        // Results for the back camera (0) and the front camera (1).
        fun both() = listOf(helper.getCameraDisplayOrientation(activity, 0), helper.getCameraDisplayOrientation(activity, 1))
        // At rotation 0 both give 90, which fits a back sensor at 90 (90 - 0) and a front sensor
        // at 270 ((360 - 270) % 360).
        assertEquals(listOf(90, 90), both())
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        // At rotation 90: back gives (90 - 90 + 360) % 360 = 0, front gives (360 - (270 + 90) %
        // 360) % 360 = 0.
        assertEquals(listOf(0, 0), both())
    }
}
