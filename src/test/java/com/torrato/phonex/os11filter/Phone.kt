/*
 * Prepares Robolectric to look like a phone before MainActivity starts, and runs its loopers.
 * setUp must come before start in every test. It reports OpenGL ES 2.0 support, grants the camera
 * and storage permissions, and registers cameras 0 and 1 with parameter lists for the activity to
 * choose sizes and modes from. start takes the activity through its whole lifecycle and then calls
 * idle. idle runs the camera handler thread and the main looper, so start-up work has finished
 * before the caller asserts.
 */
package com.torrato.phonex.os11filter

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ConfigurationInfo
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import com.torrato.phonex.os11filter.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Sets Robolectric up like a phone (GL ES 2, a back camera 0 and a front camera 1 with real-looking
 * parameters, permissions granted) and starts MainActivity the way Android starts it.
 */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp(camera: Boolean = true, grant: Boolean = true) {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 0x20000 is how reqGlEsVersion encodes OpenGL ES 2.0: the major version sits in the high
        // 16 bits and the minor version in the low 16 bits.
        shadowOf(activityManager).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        // With grant false no permission is granted, so the activity sees them all denied.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // With camera false no camera feature or camera info is registered at all.
        if (!camera) return
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        for ((id, facing) in listOf(0 to Camera.CameraInfo.CAMERA_FACING_BACK, 1 to Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply {
                this.facing = facing
                // The back sensor is mounted at 90 degrees and the front one at 270, as is usual
                // for phones.
                orientation = if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) 90 else 270
            })
            // Each camera is opened, given its supported sizes, focus, flash and white-balance
            // modes and zoom limits, and then released, so the id is free for the activity to
            // open.
            val c = Camera.open(id)
            c.parameters = c.parameters.apply {
                set("preview-size-values", "640x480,1920x1080,1280x720")
                set("picture-size-values", "1920x1080,4000x3000,3840x2160")
                set("focus-mode-values", "auto,continuous-picture,continuous-video")
                set("flash-mode-values", "auto,on,off,torch")
                set("whitebalance-values", "auto,daylight,twilight")
                set("zoom-supported", "true")
                set("max-zoom", "60")
                set("zoom", "0")
                set("max-num-metering-areas", "1")
                set("max-num-focus-areas", "1")
                set("preview-format", "yuv420sp")
            }
            c.release()
        }
    }

    fun start(): ActivityController<MainActivity> {
        // setup runs create, start, resume and visible, so the views are laid out when it returns.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(controller.get())
        return controller
    }

    /** Runs the camera thread and the main looper (posts and animations) until both are quiet. */
    fun idle(activity: MainActivity, time: Duration = Duration.ofSeconds(1)) {
        // Runs twice because work on one looper can post to the other, such as a camera-thread
        // result posted back to the main thread.
        repeat(2) {
            // mCameraHandlerThread is null until a camera thread exists, and then only the main
            // looper runs.
            activity.mCameraLoader.mCameraHandlerThread?.looper?.let { shadowOf(it).idle() }
            // idleFor moves the paused main looper's clock forward by time, 1 second by default,
            // so delayed posts and animations inside that span run; idleMainLooper then runs
            // whatever is due now.
            shadowOf(Looper.getMainLooper()).idleFor(time)
            ShadowLooper.idleMainLooper()
        }
    }
}
