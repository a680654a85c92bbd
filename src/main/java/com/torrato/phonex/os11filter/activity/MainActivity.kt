/*
 * Runs a camera screen where the legacy Camera API feeds preview frames to GPUImage, which draws
 * them through the selected filter onto cameraPreview. The same pipeline takes photos, records
 * video through a GPUImageMovieWriter, or hands off to PanoramaActivity. MainActivity holds the
 * screen state: mode, filter, timer and flash indexes, and the countdown and recording flags.
 * Taps, swipes and option picks change that state through changeCameraMode, switchFilter and the
 * capture methods, and updateUI then redraws the icons from it. The inner CameraLoader owns the
 * Camera and posts setup and preview start and stop to one HandlerThread, so they run in the order
 * queued.
 */
package com.torrato.phonex.os11filter.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.camera.panorama.PanoramaActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.florent37.viewanimator.ViewAnimator
import com.google.firebase.driver.Phoenix
import com.google.firebase.driver.RateDialog
import com.makeramen.roundedimageview.RoundedImageView
import com.torrato.phonex.os11filter.R
import com.torrato.phonex.os11filter.camera.CameraOrientationListener
import com.torrato.phonex.os11filter.custom.FocusView
import com.torrato.phonex.os11filter.custom.OptionView
import com.torrato.phonex.os11filter.enum_.CameraMode
import com.torrato.phonex.os11filter.filter.IFAmaroFilter
import com.torrato.phonex.os11filter.filter.IFBrannanFilter
import com.torrato.phonex.os11filter.filter.IFEarlybirdFilter
import com.torrato.phonex.os11filter.filter.IFHefeFilter
import com.torrato.phonex.os11filter.filter.IFInkwellFilter
import com.torrato.phonex.os11filter.filter.IFLomoFilter
import com.torrato.phonex.os11filter.filter.IFNashvilleFilter
import com.torrato.phonex.os11filter.filter.IFSierraFilter
import com.torrato.phonex.os11filter.filter.IFWaldenFilter
import com.torrato.phonex.os11filter.gpuimage.CameraHelper
import com.torrato.phonex.os11filter.ultils.Ultility
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDilationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.doAsync
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity(), View.OnClickListener {
    //Init variables
    private val PERMISSION_REQUEST_CODE: Int = 7543
    /**
     * Marks the PanoramaActivity launch in changeCameraMode; onActivityResult refreshes the
     * gallery thumbnail for this code whatever result comes back.
     */
    private val PANORAMA_REQUEST_CODE: Int = 5463
    /**
     * True while the horizontal filter list is open. switchFilterChooser flips it, updateUI picks
     * the effect icon from it, and swipes and mode taps are ignored while it is set.
     */
    var isFilterChooserShow: Boolean = false
    /**
     * Filled once in onCreate. The position of each entry is the index used by mFilterIndex, by
     * adapter positions and by getFilterFromFilterList, so reordering entries changes which filter
     * an index selects.
     */
    lateinit var mFilterList: ArrayList<FilterEntity>
    /**
     * Index into mFilterList of the filter applied to the preview; starts at 0, the pass-through
     * GPUImageFilter.
     */
    var mFilterIndex = 0
    var cameraMode = CameraMode.PHOTO_MODE
    /**
     * Mode before the latest changeCameraMode call. changeCameraMode compares it with the new mode
     * to decide the panorama launch, zoom restore and top-bar swaps, and CameraLoader.onResume
     * returns to it after panorama.
     */
    var previousCameraMode = CameraMode.PHOTO_MODE
    /**
     * Each animator field holds the running animation so that a new one can cancel it first;
     * onStop handlers reset most of them to null.
     */
    private var squareAnimator: ViewAnimator? = null
    private var changeCameraModeViewAnimator: ViewAnimator? = null
    private var filterAnimator: ViewAnimator? = null
    private var cameraModeAnimator: ViewAnimator? = null
    /**
     * Holds the current countdown step so that a second shutter tap can cancel it.
     */
    private var tvTimerViewAnimator: ViewAnimator? = null
    /**
     * Selected timer option 0, 1 or 2 from the option view, used as the index into TIMER_LEFT and
     * TIMER_LEFT_TEXT; 0 shows the plain timer icon.
     */
    var timerIndex = 0
    /**
     * Photo flash option; changePhotoFlashMode maps 0 to auto, 1 to on and 2 to off.
     */
    var flashIndex = 0
    /**
     * Video flash option; only index 1 turns the torch on, and 0 and 2 both switch it off.
     */
    var videoFlashIndex = 0
    /**
     * Seconds still to count before the timed shot. A nonzero value means a countdown is running,
     * which blocks mode changes and switches the shutter icon.
     */
    var timeLeftToCapture = 0
    /**
     * Set by takePhoto; while it is true, onClick ignores further photo shutter taps.
     */
    var isCapturing = false
    var isRecording = false
    /**
     * Counts onResume calls, capped at 1000. The first resume does not reopen the camera because
     * onCreate already starts the preview or asks for permission.
     */
    private var resumeTime = 0
    /**
     * Created with the activity; as an inner class it reads cameraMode, mCameraHelper and the
     * other activity fields directly.
     */
    val mCameraLoader = CameraLoader()
    /**
     * Preview renderer, created on first use. onCreate binds it to cameraPreview, and every filter
     * change goes through setFilter on it.
     */
    val mGPUImage: GPUImage by lazy { GPUImage(baseContext) }
    val mCameraHelper: CameraHelper by lazy { CameraHelper(baseContext) }

    /**
     * Writer that records the rendered frames; recordVideo replaces it with a fresh instance
     * before each recording, and stopRecording replaces it again afterwards.
     */
    var mMovieWriter = GPUImageMovieWriter()
    /**
     * Created with the activity on the main thread, so it posts to the main looper; it schedules
     * recordingRunnable while recording.
     */
    internal var recordingHandler = Handler()
    private var currentRecordFile: File? = null
    /**
     * Elapsed recording time in seconds. updateRecordUI multiplies it by 1000 before formatting,
     * and recordVideo and stopRecording reset it to 0.
     */
    internal var recordingTime: Int = 0
    /**
     * Built on first use by RecordingRunnableProvider. recordVideo posts it, and stopRecording and
     * onPause remove it from recordingHandler.
     */
    internal val recordingRunnable: Runnable by lazy(RecordingRunnableProvider(this@MainActivity))

    internal val filterGPUImage: GPUImage by lazy { GPUImage(baseContext) }
    /**
     * Enabled in onCreate and disabled in onDestroy; getPhotoRotation reads the device orientation
     * it remembers.
     */
    private val mOrientationListener: CameraOrientationListener by lazy {
        CameraOrientationListener(baseContext)
    }


    /**
     * Builds the filter list and the preview pipeline. Only when a camera exists does it open the
     * camera or ask for permission and wire up the controls. With no camera, a dialog that cannot
     * be cancelled finishes the activity on OK, and none of the listeners or layout adjustments
     * below run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keeps the display on while this window is visible, so the screen does not sleep during a
        // countdown or a recording.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        Phoenix.Init(this)
        // Every entry starts with a null thumbnail. The Vignette entry passes center (0.5, 0.5), a
        // black color, and start and end distances of 0.3 and 0.75.
        mFilterList = arrayListOf(
                FilterEntity("None", null, GPUImageFilter()),
                FilterEntity("Vignette", null, GPUImageVignetteFilter(PointF(0.5f, 0.5f),
                        floatArrayOf(0.0f, 0.0f, 0.0f), 0.3f, 0.75f)),
                FilterEntity("Gray scale", null, GPUImageGrayscaleFilter()),
                FilterEntity("Amaro", null, IFAmaroFilter(baseContext)),
                FilterEntity("Brannan", null, IFBrannanFilter(baseContext)),
                FilterEntity("Sierra", null, IFSierraFilter(baseContext)),
                FilterEntity("Earlybird", null, IFEarlybirdFilter(baseContext)),
                FilterEntity("Hefe", null, IFHefeFilter(baseContext)),
                FilterEntity("Lomo", null, IFLomoFilter(baseContext)),
                FilterEntity("Nashville", null, IFNashvilleFilter(baseContext)),
                FilterEntity("Start", null, GPUImageColorInvertFilter()),
                FilterEntity("Walden", null, IFWaldenFilter(baseContext)),
                FilterEntity("Sepia", null, GPUImageSepiaToneFilter()),
                FilterEntity("Distortion", null, GPUImageBulgeDistortionFilter()),
                FilterEntity("Toon", null, GPUImageToonFilter()),
                FilterEntity("Sketch", null, GPUImageSketchFilter()),
                FilterEntity("Dilation", null, GPUImageDilationFilter()),
                FilterEntity("Inkwell", null, IFInkwellFilter(baseContext))
        )

        // The texture view is attached before any camera frames arrive; the first filter is the
        // one at mFilterIndex 0.
        mGPUImage.setGLTextureView(cameraPreview)
        mGPUImage.setFilter(getFilterFromFilterList(baseContext, mFilterIndex))


        if (!checkCameraHardware(baseContext)) {
            AlertDialog.Builder(this@MainActivity)
                    .setTitle("No Camera")
                    .setMessage("This device has no camera")
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        finish()
                    }
                    .create().show()
        } else {
            // With CAMERA already granted the preview starts at once; otherwise setup waits for
            // onRequestPermissionsResult.
            val permissionResult = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA)
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                mCameraLoader.setupPreviewWithGPUImage(mCameraLoader.mCurrentCameraId)
            } else {
                // Storage read is requested together with the camera so the gallery thumbnail can
                // load; both results come back under PERMISSION_REQUEST_CODE.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
            }

            // Every control reports to onClick, which tells them apart by view id.
            imv_switch_camera.setOnClickListener(this)
            ll_video.setOnClickListener(this)
            ll_photo.setOnClickListener(this)
            ll_square.setOnClickListener(this)
            ll_portrait.setOnClickListener(this)
            imv_filter.setOnClickListener(this)
            imv_shot.setOnClickListener(this)
            imv_default_flash.setOnClickListener(this)
            imv_default_timer_selector.setOnClickListener(this)
            ic_flash_video.setOnClickListener(this)
            imv_gallery.setOnClickListener(this)
            imv_default_grid.setOnClickListener(this)
            ll_panorama.setOnClickListener(this)

            //Adjust the heights of top and bottom containers
            ll_bottom_container.post {
                // Runs after layout, when heights are known. The lower square mask gets a bottom
                // margin equal to the bottom container's height, so it sits just above the bottom
                // controls and not under them.
                val params: FrameLayout.LayoutParams = square_bottom_view.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = ll_bottom_container.height
                square_bottom_view.layoutParams = params
            }
            // Loads the newest captured image into the gallery button, and does nothing when
            // getLatestImage returns an empty string.
            updateLatestCapturedImage()

            // The focus view gets the loader so it can reach the camera; its gestures come back
            // through the listener below.
            focusView?.setCameraLoader(mCameraLoader)
            focusView?.setSwipeListener(object : FocusView.SwipeListener {
                override fun onSwipeLeft() {
                    // Swipes are ignored while the filter list is open, a recording runs or a
                    // countdown is pending; the same guard protects the mode buttons in onClick.
                    if (isFilterChooserShow || isRecording || timeLeftToCapture != 0) {
                        return
                    }
                    // Left swipes step through video, photo, portrait, square and panorama in that
                    // order, and there is no step past panorama. For example, a left swipe from
                    // PHOTO_MODE gives PORTRAIT_MODE.
                    when (cameraMode) {
                        CameraMode.PHOTO_MODE -> {
                            changeCameraMode(CameraMode.PORTRAIT_MODE)
                            updateUI()
                        }
                        CameraMode.SQUARE_MODE -> {
                            changeCameraMode(CameraMode.PANORAMA_MODE)
                            updateUI()
                        }
                        CameraMode.PORTRAIT_MODE -> {
                            changeCameraMode(CameraMode.SQUARE_MODE)
                            updateUI()
                        }
                        CameraMode.VIDEO_MODE -> {
                            changeCameraMode(CameraMode.PHOTO_MODE)
                            updateUI()
                        }
                        else -> return
                    }
                }

                override fun onSwipeRight() {
                    if (isFilterChooserShow || isRecording || timeLeftToCapture != 0) {
                        return
                    }
                    // Right swipes walk the same order backwards. There is no VIDEO_MODE case, so
                    // a right swipe in video does nothing.
                    when (cameraMode) {
                        CameraMode.PHOTO_MODE -> {
                            changeCameraMode(CameraMode.VIDEO_MODE)
                            updateUI()
                        }
                        CameraMode.PORTRAIT_MODE -> {
                            changeCameraMode(CameraMode.PHOTO_MODE)
                            updateUI()
                        }
                        CameraMode.PANORAMA_MODE -> {
                            changeCameraMode(CameraMode.SQUARE_MODE)
                            updateUI()
                        }
                        CameraMode.SQUARE_MODE -> {
                            changeCameraMode(CameraMode.PORTRAIT_MODE)
                            updateUI()
                        }
                        else -> return
                    }
                }

                // Pinch zoom is turned off in portrait mode, which keeps the fixed zoom set by
                // zoomToMiddleLevelCamera.
                override fun onScale(zoomLevel: Int) {
                    if (cameraMode != CameraMode.PORTRAIT_MODE) {
                        zoomCamera(zoomLevel)
                    }
                }

                override fun onManualFocus(localFocusRect: Rect, localMeteringRect: Rect) {
                    manualFocus(localFocusRect, localMeteringRect)
                }
            })

            // Horizontal strip of filter thumbnails, with one item for each mFilterList entry.
            rv_filter.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rv_filter.adapter = FilterAdapter()

            rv_filter.post {
                // The full measured height is kept in the tag before the list collapses to 0.
                // showFilterChooser reads it back as its target height, so it relies on this post
                // having run.
                rv_filter.tag = rv_filter.height
                val params: FrameLayout.LayoutParams = rv_filter.layoutParams as FrameLayout.LayoutParams
                params.height = 0
                // The bottom margin is the bottom container's height minus the mode strip's
                // height; for example, 370 minus 100 puts the list's bottom edge 270 px above the
                // parent's bottom.
                params.bottomMargin = ll_bottom_container.height - ll_camera_mode_container.height
                rv_filter.layoutParams = params
            }

            // Decoded once on the main thread and handed to FilterBitmapTask on a background
            // thread; the adapter shows each entry's filterBitmap once it is non-null.
            val rawFilterBmp = BitmapFactory.decodeResource(resources, R.drawable.ic_filter_thumb)

            doAsync(exceptionHandler = null, task = FilterBitmapTask(this@MainActivity, rawFilterBmp))
            // Enabled before the first photo can be taken, since getPhotoRotation reads its
            // remembered orientation.
            mOrientationListener.enable()

            // Option buttons 1, 2 and 3 set index 0, 1 or 2 for whichever list is open, timer or
            // flash, and then redraw and close the view.
            option_view.setOnOptionClick(object : OptionView.OnOptionClick {
                override fun onOption1Click() {
                    when (option_view.optionViewType) {
                        OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_TIMER -> timerIndex = 0
                        OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_FLASH -> {
                            // In video mode, flash means the torch, which is applied at once; in
                            // the other modes it sets the photo flash mode on the camera
                            // parameters.
                            if (cameraMode == CameraMode.VIDEO_MODE) {
                                videoFlashIndex = 0
                                startFlashLight(false, mCameraLoader.mCameraInstance)
                            } else {
                                flashIndex = 0
                                changePhotoFlashMode()
                            }
                        }
                        else -> {
                        }
                    }
                    updateUI()
                    option_view.hideOptionView()
                }

                override fun onOption2Click() {
                    when (option_view.optionViewType) {
                        OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_TIMER -> timerIndex = 1
                        OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_FLASH -> {
                            if (cameraMode == CameraMode.VIDEO_MODE) {
                                videoFlashIndex = 1
                                // Only option 2 turns the torch on; options 1 and 3 both turn it
                                // off.
                                startFlashLight(true, mCameraLoader.mCameraInstance)
                            } else {
                                flashIndex = 1
                                changePhotoFlashMode()
                            }
                        }
                        else -> {
                        }
                    }
                    updateUI()
                    option_view.hideOptionView()
                }

                override fun onOption3Click() {
                    when (option_view.optionViewType) {
                        OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_TIMER -> timerIndex = 2
                        OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_FLASH -> {
                            if (cameraMode == CameraMode.VIDEO_MODE) {
                                videoFlashIndex = 2
                                startFlashLight(false, mCameraLoader.mCameraInstance)
                            } else {
                                flashIndex = 2
                                changePhotoFlashMode()
                            }
                        }
                        else -> {
                        }
                    }
                    updateUI()
                    option_view.hideOptionView()
                }

                override fun onCloseClick() {
                    option_view.hideOptionView()
                }
            })
            tv_countdown.post {
                val countDownParams: FrameLayout.LayoutParams = tv_countdown.layoutParams as FrameLayout.LayoutParams
                // Confines the countdown text to the area between the top and bottom bars, again
                // after heights are known.
                countDownParams.topMargin = fl_top_container.height
                countDownParams.bottomMargin = ll_bottom_container.height
                tv_countdown.layoutParams = countDownParams
            }

            // Draws the icons for the starting state before the mode strip is set up.
            updateUI()

            ll_camera_mode_container.post {
                // Applies photo mode once the mode strip has been laid out. Since current and
                // previous mode are both PHOTO_MODE, only the highlight, the mask collapse and the
                // filter take effect.
                changeCameraMode(CameraMode.PHOTO_MODE)
            }
        }
    }

    /**
     * When showRate() returns true the back press stops here; otherwise the default handling runs.
     */
    override fun onBackPressed() {
        if (!RateDialog.build(this).showRate()) {
            super.onBackPressed()
        }
    }

    /**
     * The startup request and the audio request from recordVideo share PERMISSION_REQUEST_CODE, so
     * results are matched by permission name; any other request code is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                for (i in permissions.indices) {
                    val permission = permissions[i]
                    if (permission == Manifest.permission.CAMERA) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // The preview is set up 500 ms later on the main looper, not inside
                            // this callback.
                            Handler().postDelayed({
                                mCameraLoader.setupPreviewWithGPUImage(mCameraLoader.mCurrentCameraId)
                            }, 500)
                        }
                    } else if (permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // A newly granted storage read lets the gallery button load the latest
                            // image.
                            updateLatestCapturedImage()
                        }
                    } else {
                        if (permission == Manifest.permission.RECORD_AUDIO) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                            }
                        }
                    }
                }
            }
            else -> return
        }
    }

    /**
     * Switches the capture mode. It highlights the mode's label and icon, resizes the square
     * masks, swaps the preview filter, adjusts zoom, stops or restarts the preview around
     * panorama, and swaps the top bar when entering or leaving video. Callers check the busy guard
     * first and call updateUI afterwards.
     */
    fun changeCameraMode(cameraMode: CameraMode) {

        val contentViewWidth: Int = tv_photo.width

        // previousCameraMode is recorded before any branch below, because they all compare the old
        // mode with the new one.
        previousCameraMode = this.cameraMode
        this.cameraMode = cameraMode
        // Every label and icon is reset to its unselected state first; the next branch then
        // selects only the new mode's pair.
        tv_photo.visibility = View.INVISIBLE
        tv_video.visibility = View.INVISIBLE
        tv_square.visibility = View.INVISIBLE
        tv_portrait.visibility = View.INVISIBLE
        tv_panorama.visibility = View.INVISIBLE


        imv_photo.setImageResource(R.drawable.camera1)
        imv_video.setImageResource(R.drawable.video1)
        imv_square.setImageResource(R.drawable.square1)
        imv_portrait.setImageResource(R.drawable.portrait1)
        imv_panorama.setImageResource(R.drawable.panorama1)

        var contentOffsetX = 0.0f


        when (cameraMode) {
            CameraMode.PHOTO_MODE -> {
                contentOffsetX = contentViewWidth.toFloat()
                tv_photo.visibility = View.VISIBLE
                imv_photo.setImageResource(R.drawable.camera2)
            }
            CameraMode.VIDEO_MODE -> {
                contentOffsetX = 2 * contentViewWidth.toFloat()
                tv_video.visibility = View.VISIBLE
                imv_video.setImageResource(R.drawable.video2)
            }
            CameraMode.SQUARE_MODE -> {
                contentOffsetX = -contentViewWidth.toFloat()
                tv_square.visibility = View.VISIBLE
                imv_square.setImageResource(R.drawable.square2)
            }
            CameraMode.PANORAMA_MODE -> {
                contentOffsetX = -2 * contentViewWidth.toFloat()
                tv_panorama.visibility = View.VISIBLE
                imv_panorama.setImageResource(R.drawable.panorama2)
            }
            CameraMode.PORTRAIT_MODE -> {
                tv_portrait.visibility = View.VISIBLE
                imv_portrait.setImageResource(R.drawable.portrait2)
            }
        }


        // Any running mask animation is cancelled so that two size animations never drive the same
        // views.
        this.squareAnimator?.cancel()
        this.squareAnimator = null

        when (cameraMode) {
            CameraMode.SQUARE_MODE -> {
                var bottomHeight = 0.0f
                // This is the space between the bars. When it is taller than the screen width,
                // each mask takes half the excess, leaving a square as wide as the screen.
                // Example: 1920 − 150 − 370 = 1400; with width 1080, each mask gets (1400 − 1080)
                // / 2 = 160. Otherwise bottomHeight stays 0.
                val remain = fl_rootview_container.height - fl_top_container.height - ll_bottom_container.height
                if (remain > Ultility.getScreenWidth(baseContext)) {
                    bottomHeight = (remain - Ultility.getScreenWidth(baseContext)) / 2.0f
                }

                squareAnimator = ViewAnimator.animate(square_bottom_view, square_top_view)
                        .duration(300)
                        .height(bottomHeight)
                        .onStop {
                            squareAnimator = null
                        }
                        .start()
            }
            CameraMode.PANORAMA_MODE, CameraMode.PORTRAIT_MODE, CameraMode.VIDEO_MODE, CameraMode.PHOTO_MODE -> {
                // All other modes collapse both masks from their current height to 0 in 300 ms.
                squareAnimator = ViewAnimator.animate(square_bottom_view, square_top_view)
                        .duration(300)
                        .height(square_bottom_view.height.toFloat(), 0.0f)
                        .onStop {
                            squareAnimator = null
                            // PanoramaActivity is launched only after the collapse finishes, and
                            // only when the mode really changed.
                            if (cameraMode == CameraMode.PANORAMA_MODE) {
                                if (cameraMode != previousCameraMode) {
                                    val intent: Intent = Intent(this, PanoramaActivity::class.java)
                                    startActivityForResult(intent, PANORAMA_REQUEST_CODE)
                                    Ultility.log("mode change : " + previousCameraMode + " to PANORAMA")
                                }
                            }
                        }
                        .start()
            }
            else -> {

            }
        }

        // In video mode the preview carries only the movie writer until recordVideo groups it
        // behind the chosen filter; the other modes show the chosen filter.
        if (cameraMode == CameraMode.VIDEO_MODE) {
            mGPUImage.setFilter(mMovieWriter)
        } else {
            mGPUImage.setFilter(getFilterFromFilterList(baseContext, mFilterIndex))
        }

        // Entering portrait sets the zoom to half of maxZoom, which stores the prior zoom in
        // previousZoomLevel; leaving portrait restores that value. Example: maxZoom 60 gives zoom
        // 30.
        if (cameraMode == CameraMode.PORTRAIT_MODE) {
            zoomToMiddleLevelCamera()
        } else {
            if (previousCameraMode == CameraMode.PORTRAIT_MODE) {
                zoomCamera(previousZoomLevel)
            }
        }

        this.changeCameraModeViewAnimator?.cancel()
        // Entering panorama queues a preview stop. Leaving it queues a stop and then a fresh setup
        // of the current camera id, in that order, on the camera thread.
        if (cameraMode == CameraMode.PANORAMA_MODE) {
            if (cameraMode != previousCameraMode) {
                mCameraLoader.stopCameraPreview()
                Ultility.log("mode change : " + previousCameraMode + " to PANORAMA")
            }
        } else {
            if (previousCameraMode == CameraMode.PANORAMA_MODE) {
                if (cameraMode != previousCameraMode) {
                    mCameraLoader.stopCameraPreview()
                    mCameraLoader.setupPreviewWithGPUImage(mCameraLoader.mCurrentCameraId)
                    Ultility.log("mode change : PANORAMA TO " + cameraMode)
                }

            }
        }

        // Leaving video fades the video top bar out and then the photo top bar in, 300 ms each. It
        // also closes the option view and switches the torch off if video flash was on. Entering
        // video does the reverse swap.
        if (previousCameraMode == CameraMode.VIDEO_MODE && cameraMode != previousCameraMode) {
            this.changeCameraModeViewAnimator = ViewAnimator.animate(this.fl_top_video)
                    .alpha(1.0f, 0.0f)
                    .duration(300)
                    .onStop {
                        fl_top_video.visibility = View.GONE
                    }
                    .thenAnimate(this.ll_top_photo)
                    .alpha(0.0f, 1.0f)
                    .duration(300)
                    .onStart {
                        ll_top_photo.visibility = View.VISIBLE
                    }
                    .onStop {
                        changeCameraModeViewAnimator = null
                    }
                    .start()
            if (option_view.isShow()) {
                option_view.hideOptionView()
            }

            // Only the torch is switched off; videoFlashIndex keeps its value.
            if (videoFlashIndex == 1) {
                startFlashLight(false, mCameraLoader.mCameraInstance)
            }
        } else if (cameraMode == CameraMode.VIDEO_MODE && cameraMode != previousCameraMode) {

            this.changeCameraModeViewAnimator = ViewAnimator.animate(this.ll_top_photo)
                    .alpha(1.0f, 0.0f)
                    .duration(300)
                    .onStop {
                        ll_top_photo.visibility = View.GONE
                    }
                    .thenAnimate(this.fl_top_video)
                    .alpha(0.0f, 1.0f)
                    .duration(300)
                    .onStart {
                        fl_top_video.visibility = View.VISIBLE
                    }
                    .onStop {
                        changeCameraModeViewAnimator = null
                    }
                    .start()

            if (option_view.isShow()) {
                option_view.hideOptionView()
            }
        }
    }

    /**
     * Any return from the panorama screen refreshes the gallery thumbnail, whatever the result
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PANORAMA_REQUEST_CODE -> updateLatestCapturedImage()
        }
    }

    /**
     * Routes every control by view id. Mode buttons do nothing when that mode is already active,
     * and they are refused under the same busy guard as swipes.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            imv_switch_camera.id -> {
                mCameraLoader.switchCamera()
            }
            ll_video.id -> {
                if (cameraMode != CameraMode.VIDEO_MODE) {
                    if (isFilterChooserShow || isRecording || timeLeftToCapture != 0) {
                        return
                    }
                    changeCameraMode(CameraMode.VIDEO_MODE)
                    updateUI()
                }
            }
            ll_photo.id -> {
                if (cameraMode != CameraMode.PHOTO_MODE) {
                    if (isFilterChooserShow || isRecording || timeLeftToCapture != 0) {
                        return
                    }
                    changeCameraMode(CameraMode.PHOTO_MODE)
                    updateUI()
                }

            }
            ll_square.id -> {
                if (cameraMode != CameraMode.SQUARE_MODE) {
                    if (isFilterChooserShow || isRecording || timeLeftToCapture != 0) {
                        return
                    }
                    changeCameraMode(CameraMode.SQUARE_MODE)
                    updateUI()
                }

            }
            ll_portrait.id -> {
                if (cameraMode != CameraMode.PORTRAIT_MODE) {
                    if (isFilterChooserShow || isRecording || timeLeftToCapture != 0) {
                        return
                    }
                    changeCameraMode(CameraMode.PORTRAIT_MODE)
                    updateUI()
                }

            }
            ll_panorama.id -> {
                if (cameraMode != CameraMode.PANORAMA_MODE) {
                    if (isFilterChooserShow || isRecording || timeLeftToCapture != 0) {
                        return
                    }
                    changeCameraMode(CameraMode.PANORAMA_MODE)
                    updateUI()
                }
            }
            imv_filter.id -> switchFilterChooser()
            imv_shot.id -> {
                // In video mode the shutter toggles recording. In the other modes it takes a
                // photo, starts a countdown, or cancels a countdown that is running.
                if (cameraMode == CameraMode.VIDEO_MODE) {
                    if (!isRecording) {
                        recordVideo()
                    } else {
                        stopRecording()
                    }
                } else {
                    // While a shot is in progress, further taps are ignored, including taps meant
                    // to cancel.
                    if (isCapturing) {
                        return
                    }
                    if (timeLeftToCapture == 0) {
                        // The count is read from TIMER_LEFT at the selected timer index. If that
                        // is 0 the photo is taken at once; otherwise the first number is shown and
                        // doACountDown starts. Example: a value of 3 shows 3, then 2, then 1, then
                        // shoots.
                        timeLeftToCapture = TIMER_LEFT[timerIndex]
                        if (timeLeftToCapture == 0) {
                            takePhoto()
                        } else {
                            tv_countdown.text = "" + timeLeftToCapture
                            doACountDown()
                            updateUI()
                        }
                    } else {
                        // A tap during a countdown cancels it: the count is cleared first so the
                        // cancelled step's onStop returns early, and the text is made fully
                        // visible again.
                        timeLeftToCapture = 0
                        tv_countdown.alpha = 1.0f
                        tvTimerViewAnimator?.cancel()
                        updateUI()
                    }
                }
            }
            // The flash and timer buttons toggle the shared option view, opening it with the
            // current index marked.
            imv_default_flash.id -> {
                if (option_view.isShow()) {
                    option_view.hideOptionView()
                } else {
                    option_view.showOptionView(OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_FLASH, flashIndex)
                }
            }
            imv_default_timer_selector.id -> {
                if (option_view.isShow()) {
                    option_view.hideOptionView()
                } else {
                    option_view.showOptionView(OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_TIMER, timerIndex)
                }
            }
            // The video flash button opens the same option view with videoFlashIndex marked; the
            // option handlers branch on cameraMode.
            ic_flash_video.id -> {
                if (option_view.isShow()) {
                    option_view.hideOptionView()
                } else {
                    option_view.showOptionView(OptionView.OPTION_VIEW_TYPE.OPTION_VIEW_FLASH, videoFlashIndex)
                }
            }
            // Opens GalleryActivity without expecting a result.
            imv_gallery.id -> {
                val intent = Intent(this@MainActivity, GalleryActivity::class.java)
                startActivity(intent)
            }
            imv_default_grid.id -> {
                // Toggles the grid overlay; updateUI then mirrors the flag in the grid button's
                // selected state.
                focusView.setShouldDrawGridView(!focusView.getShouldDrawGridView())

                updateUI()
            }

        }
    }

    /**
     * Runs one countdown step: a 600 ms fade-out after which the count drops by one, then a 400 ms
     * fade-in that calls this method again while the count is nonzero. When the count reaches 0
     * the text clears and takePhoto runs, so each number stays on screen for about one second.
     */
    private fun doACountDown() {
        tvTimerViewAnimator?.cancel()

        tvTimerViewAnimator =
                ViewAnimator.animate(tv_countdown)
                        .alpha(1.0f, 0.0f).duration(600)
                        .onStop {
                            // A tap in onClick has already reset the count to 0 and cancelled
                            // this step, which still ends here.
                            if (timeLeftToCapture == 0) return@onStop
                            timeLeftToCapture -= 1
                            if (timeLeftToCapture == 0) {
                                updateUI()
                                tv_countdown.text = ""
                                takePhoto()
                            } else {
                                tv_countdown.text = "" + timeLeftToCapture
                            }
                        }
                        .thenAnimate(tv_countdown)
                        .alpha(0.0f, 1.0f).duration(400)
                        .onStop {
                            tvTimerViewAnimator = null
                            if (timeLeftToCapture != 0) {
                                doACountDown()
                            }
                        }
                        .start()

    }

    /**
     * Zoom read back from the camera before each zoomCamera change; it is used to restore zoom
     * when leaving portrait mode, and starts at 1.
     */
    var previousZoomLevel: Int = 1
    /**
     * Applies a zoom level when the camera supports zoom, saving the current level first; with no
     * open camera it returns without change. The level goes straight to setZoom, which takes
     * values from 0 to maxZoom.
     */
    fun zoomCamera(zoomLevel: Int) {
        val cameraParams: Camera.Parameters = mCameraLoader.mCameraInstance?.parameters ?: return
        //Check if zoom is supported
        if (cameraParams.isZoomSupported()) {
            previousZoomLevel = cameraParams.zoom
            cameraParams.setZoom(zoomLevel)

            mCameraLoader.mCameraInstance?.setParameters(cameraParams)
        }
    }

    /**
     * Zooms to half of maxZoom using integer division, so 31 gives 15; with no open camera nothing
     * changes.
     */
    fun zoomToMiddleLevelCamera() {
        val cameraParams: Camera.Parameters = mCameraLoader.mCameraInstance?.parameters ?: return
        val maxZoom = cameraParams.maxZoom
        zoomCamera(maxZoom / 2)
    }

    /**
     * Converts the view rectangles for focus and metering into camera area coordinates and starts
     * an autofocus run with them. Any exception from the parameters or from autofocus is caught
     * and printed, leaving the preview running.
     */
    fun manualFocus(localFocusRect: Rect, localMeteringRect: Rect) {
        try {
            val cameraParams: Camera.Parameters = mCameraLoader.mCameraInstance?.parameters ?: return
            // Auto focus mode is set only when the camera lists it; otherwise the current focus
            // mode is kept.
            if (cameraParams.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cameraParams.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }

            // Scale preview coordinates to the camera's -1000..1000 range
            var ratioX: Float = 2000f / cameraPreview.width
            var ratioY: Float = 2000f / cameraPreview.height

            // Each rectangle maps from view pixels to −1000..1000: left and top are scaled and
            // shifted by 1000, while width and height are only scaled. Example: on a 1080-wide
            // preview ratioX is about 1.852, so left 540 maps to 0 and a 100 px wide rectangle
            // becomes 185 wide.
            var left: Int = (localFocusRect.left * ratioX - 1000).toInt()
            var top: Int = (localFocusRect.top * ratioY - 1000).toInt()
            var right: Int = (left + localFocusRect.width() * ratioX).toInt()
            var bottom: Int = (top + localFocusRect.height() * ratioY).toInt()

            val focusRect = Rect(left, top, right, bottom)

            left = (localMeteringRect.left * ratioX - 1000).toInt()
            top = (localMeteringRect.top * ratioY - 1000).toInt()
            right = (left + localMeteringRect.width() * ratioX).toInt()
            bottom = (top + localMeteringRect.height() * ratioY).toInt()

            val meteringRect = Rect(left, top, right, bottom)

            // The focus area uses weight 1000; metering areas are set only when the camera reports
            // support for at least one.
            cameraParams.focusAreas = arrayListOf(Camera.Area(focusRect, 1000))

            if (cameraParams.maxNumMeteringAreas > 0) {
                cameraParams.meteringAreas = arrayListOf(Camera.Area(meteringRect, 1000))
            }

            mCameraLoader.mCameraInstance?.parameters = cameraParams
            // The focus view is told to show the focus run before autoFocus starts;
            // ManualFocusAutoFocusCallback receives both view rectangles for when focusing ends.
            focusView?.onAutoFocusBegin(localFocusRect)
            mCameraLoader.mCameraInstance?.autoFocus(ManualFocusAutoFocusCallback(this@MainActivity, localFocusRect, localMeteringRect))

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the mode strip and grows the list in 250 ms from its current height to the height
     * stored in its tag.
     */
    private fun showFilterChooser() {
        ll_camera_mode_container.visibility = View.INVISIBLE
        filterAnimator?.cancel()
        val maxHeight = rv_filter.getTag() as Int
        filterAnimator = ViewAnimator.animate(rv_filter).height(rv_filter.height.toFloat(), maxHeight.toFloat())
                .duration(250).onStop { filterAnimator = null }
                .start()
    }

    /**
     * Shrinks the list to 0 in 250 ms; the mode strip comes back only when that animation stops.
     */
    private fun hideFilterChooser() {
        filterAnimator?.cancel()
        filterAnimator = ViewAnimator.animate(rv_filter).height(rv_filter.height.toFloat(), 0.0f)
                .duration(250).onStop {
                    filterAnimator = null
                    ll_camera_mode_container.visibility = View.VISIBLE
                }
                .start()
    }

    /**
     * Flips the list flag, runs the matching animation and redraws the effect icon.
     */
    private fun switchFilterChooser() {
        isFilterChooserShow = !isFilterChooserShow
        if (isFilterChooserShow) {
            showFilterChooser()
        } else {
            hideFilterChooser()
        }
        updateUI()
    }

    /**
     * Marks a shot as in progress and asks the camera for a picture using the rotation computed at
     * this moment; TakePhotoTask is passed as the JPEG callback. With no open camera, no picture
     * is requested.
     */
    private fun takePhoto() {
        isCapturing = true

        val rotation = getPhotoRotation()
        val imgPhotoCallback = TakePhotoTask(this@MainActivity, rotation)

        mCameraLoader.mCameraInstance?.takePicture(null, null, imgPhotoCallback)
    }

    /**
     * Starts a recording only when RECORD_AUDIO is granted. Otherwise it only requests that
     * permission, and the shutter has to be pressed again afterwards.
     */
    private fun recordVideo() {
        when {
            ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.RECORD_AUDIO),
                    PERMISSION_REQUEST_CODE)
            // isRecording is set before anything else, and the recording hint is set on the camera
            // parameters before the writer starts.
            !isRecording -> {
                isRecording = true
                this@MainActivity.runOnUiThread(RecordVideoSoundRunnable)
                val cameraParams: Camera.Parameters? = mCameraLoader.mCameraInstance?.parameters
                cameraParams?.setRecordingHint(true)
                mCameraLoader.mCameraInstance?.parameters = cameraParams

                // Output goes to a timestamped VID_ file under Pictures/BeautyCamera; the file is
                // kept so stopRecording can announce it to the media scanner.
                currentRecordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO)
                // Each recording gets a fresh writer, installed after the selected filter before
                // startRecording. The output size equals the preview view size in pixels.
                mMovieWriter = GPUImageMovieWriter()
                switchFilter(mFilterIndex)

                mMovieWriter.startRecording(currentRecordFile?.absolutePath, cameraPreview.width, cameraPreview.height)

                updateUI()

                recordingTime = 0
                // The timer starts from 0, and recordingRunnable is posted right away to the main
                // looper.
                recordingHandler.post(recordingRunnable)
            }
        }
    }

    /**
     * Ends a recording in a fixed order: stop the timer and show zero, clear the recording hint,
     * finish the writer, prepare a new writer, then broadcast the file to the media scanner. Does
     * nothing when no recording is running.
     */
    fun stopRecording() {
        if (isRecording) {
            isRecording = false

            recordingHandler.removeCallbacks(recordingRunnable)
            recordingTime = 0
            updateRecordUI()

            val cameraParams: Camera.Parameters? = mCameraLoader.mCameraInstance?.parameters
            cameraParams?.setRecordingHint(false)
            mCameraLoader.mCameraInstance?.parameters = cameraParams

            mMovieWriter.stopRecording()
            mMovieWriter = GPUImageMovieWriter()

            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            mediaScanIntent.data = Uri.fromFile(currentRecordFile)
            sendBroadcast(mediaScanIntent)

            // runOnUiThread runs the runnable immediately when already on the main thread.
            this@MainActivity.runOnUiThread(StopRecordingSoundRunnable)


            updateUI()
        }
    }

    /**
     * Shows recordingTime, which is in seconds, as text; for example, 65 is passed on as
     * getTimeInStr(65000).
     */
    fun updateRecordUI() {
        Ultility.log("updateRecordUI ${recordingTime}")
        tv_record_time.text = Ultility.getTimeInStr(recordingTime * 1000)
    }

    /**
     * Type codes for getOutputMediaFile; any other value yields null.
     */
    val MEDIA_TYPE_IMAGE = 1
    val MEDIA_TYPE_VIDEO = 2

    /**
     * Builds, but does not create, a file path in the shared Pictures directory under CAMERA_DIR,
     * creating that directory when needed. Returns null when the directory cannot be made or the
     * type is unknown. Names use yyyyMMdd_HHmmss, so two files of the same type made within one
     * second get the same name.
     */
    fun getOutputMediaFile(type: Int): File? {
        var outputMediaFile: File? = null
        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), CAMERA_DIR)

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Ultility.log("failed to create directory")
        } else {
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            if (type == MEDIA_TYPE_IMAGE) {
                outputMediaFile = File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg")
            } else if (type == MEDIA_TYPE_VIDEO) {
                outputMediaFile = File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4")
            }
        }
        return outputMediaFile
    }

    /**
     * Combines the camera's mounting angle with the remembered device orientation. Back camera:
     * (info.orientation + orientation) % 360, so 90 and 270 give 0. Front camera:
     * (info.orientation − orientation + 360) % 360, plus 180, so 270 and 180 give 90 + 180 = 270.
     */
    private fun getPhotoRotation(): Int {
        val orientation = mOrientationListener.getRememberedNormalOrientation()
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(mCameraLoader.mCurrentCameraId, info)
        val result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation - orientation + 360) % 360 + 180
        } else {
            result = (info.orientation + orientation) % 360
        }
        return result
    }

    /**
     * On return to the screen, it completes a leftover focus indicator, reopens the camera unless
     * this is the first resume, and refreshes the gallery thumbnail.
     */
    override fun onResume() {
        super.onResume()

        val currentView: FocusView? = focusView
        if (currentView != null && currentView.getCurrentFocusRect() != null) {
            currentView.onAutoFocusComplete()
        }
        // onCreate already starts the preview or requests permission, so only later resumes reopen
        // the camera.
        if (resumeTime != 0) {
            mCameraLoader.onResume()
        }
        // Prevent the integer overflow
        resumeTime = Math.min(resumeTime + 1, 1000)

        updateLatestCapturedImage()
    }

    /**
     * An active recording is finished before the camera is released, so neither the writer nor the
     * timer is left running.
     */
    override fun onPause() {
        if (isRecording) {
            isRecording = false

            mMovieWriter.stopRecording()
            recordingHandler.removeCallbacks(recordingRunnable)
            recordingTime = 0
            updateRecordUI()
            updateUI()
        }
        // The camera is released here on the main thread; onResume sets it up again.
        mCameraLoader.onPause()
        super.onPause()
    }

    /**
     * Disables the orientation listener and lets the camera thread stop after the messages already
     * due. It then recycles every filter thumbnail and clears its reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        mOrientationListener.disable()
        mCameraLoader.mCameraHandlerThread?.quitSafely()
        for (filterEntity in mFilterList) {
            filterEntity.filterBitmap?.let {
                it.recycle()
            }
            filterEntity.filterBitmap = null
        }
    }

    /**
     * Redraws icons and colors from the current state; each state change in this class calls it
     * afterwards.
     */
    fun updateUI() {
        when (cameraMode) {
            CameraMode.VIDEO_MODE -> {
                if (!isRecording) {
                    imv_shot.setImageResource(R.drawable.camera_video_selector)
                } else {
                    imv_shot.setImageResource(R.drawable.camera_video_stop_selector)
                }
            }
            else -> {
                // Outside video, the countdown shutter icon shows only when a timer is chosen and
                // a count is running; otherwise the plain shutter icon shows.
                if (timerIndex == 0) {
                    imv_shot.setImageResource(R.drawable.camera_shot_selector)
                } else if (timeLeftToCapture != 0) {
                    imv_shot.setImageResource(R.drawable.camera_shot_countdown_selector)
                } else {
                    imv_shot.setImageResource(R.drawable.camera_shot_selector)
                }
            }
        }

        if (isFilterChooserShow) {
            imv_filter.setImageResource(R.drawable.ic_effect_selected)
        } else {
            imv_filter.setImageResource(R.drawable.ic_effect)
        }

        // The eight-digit color carries an alpha byte, so in video mode the bars and the filter
        // list are partly transparent over the preview.
        val color: Int = if (cameraMode == CameraMode.VIDEO_MODE) Color.parseColor("#B3222222") else Color.parseColor("#222222")
        fl_top_container.setBackgroundColor(color)
        rv_filter.setBackgroundColor(color)
        ll_bottom_container.setBackgroundColor(color)

        when (timerIndex) {
            0 -> imv_default_timer_selector.setImageResource(R.drawable.ic_timer)
            1, 2 -> imv_default_timer_selector.setImageResource(R.drawable.ic_timer_selected)
            else -> {
            }
        }

        when (flashIndex) {
            0 -> imv_default_flash.setImageResource(R.drawable.ic_flash_auto)
            1 -> imv_default_flash.setImageResource(R.drawable.ic_flash_on)
            2 -> imv_default_flash.setImageResource(R.drawable.ic_flash_off)
            else -> {
            }
        }

        imv_default_timer_selector.setImageResource(if (timerIndex == 0) R.drawable.ic_timer_selector else R.drawable.ic_timer_selected)

        // Label beside the timer icon: empty when the timer is off, otherwise TIMER_LEFT_TEXT at
        // the selected index.
        tv_timer_selected.text = if (timerIndex == 0) "" else TIMER_LEFT_TEXT[timerIndex]

        when (videoFlashIndex) {
            0 -> ic_flash_video.setImageResource(R.drawable.ic_flash_auto)
            1 -> ic_flash_video.setImageResource(R.drawable.ic_flash_on)
            2 -> ic_flash_video.setImageResource(R.drawable.ic_flash_off)
            else -> {
            }
        }

        imv_default_grid.isSelected = focusView.getShouldDrawGridView()
    }

    /**
     * getLatestImage returns a path or an empty string. Glide loads only a non-empty path,
     * center-cropped and with disk caching off, so the image file is read again on each refresh.
     */
    fun updateLatestCapturedImage() {
        Ultility.log("updateLatestCapturedImage")
        val latestImage = getLatestImage(baseContext)
        if (!latestImage.equals("")) {
            this@MainActivity.runOnUiThread {
                Glide.with(baseContext)
                        .load(latestImage)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop()
                        .into(imv_gallery)
            }
        }
    }

    /**
     * Stores the index and installs the filter while holding the activity's lock. In video mode
     * the filter is grouped ahead of the movie writer, so the recording gets filtered frames.
     * recordVideo calls this after creating a new writer so that the group holds that writer.
     */
    @Synchronized
    fun switchFilter(filterIndex: Int) {
        mFilterIndex = filterIndex

        if (cameraMode == CameraMode.VIDEO_MODE) {
            val filters = GPUImageFilterGroup()
            filters.addFilter(getFilterFromFilterList(baseContext, mFilterIndex))
            filters.addFilter(mMovieWriter)
            mGPUImage.setFilter(filters)

        } else {
            mGPUImage.setFilter(getFilterFromFilterList(baseContext, mFilterIndex))
        }
    }

    /**
     * Applies flashIndex as the photo flash mode; with no open camera, the null-safe calls skip
     * both the read and the write.
     */
    fun changePhotoFlashMode() {
        val cameraParams: Camera.Parameters? = mCameraLoader.mCameraInstance?.getParameters()
        when (flashIndex) {
            0 -> cameraParams?.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO)
            1 -> cameraParams?.setFlashMode(Camera.Parameters.FLASH_MODE_ON)
            2 -> cameraParams?.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
            else -> {
            }
        }
        mCameraLoader.mCameraInstance?.setParameters(cameraParams)
    }

    /**
     * Switches the torch on the given camera on or off; with a null camera this does nothing.
     */
    fun startFlashLight(show: Boolean, camera: Camera?) {
        val p = camera?.parameters
        if (show) {
            p?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            camera?.parameters = p
        } else {
            p?.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera?.parameters = p
        }
    }

    /**
     * Owns the Camera instance and a single camera thread. setUpBaseCamera and the preview methods
     * post runnables to that thread, so they run one after another in call order, while
     * releaseCamera runs directly on the caller's thread.
     */
    inner class CameraLoader {
        val activity = this@MainActivity
        /**
         * Id of the camera to open; switchCamera cycles it.
         */
        var mCurrentCameraId = 0
        var mCameraHandler: Handler? = null
        /**
         * Created by the first setUpBaseCamera call and never replaced; onDestroy quits it.
         */
        var mCameraHandlerThread: HandlerThread? = null
        /**
         * Must be assigned before getPreviewBufSize is called with a camera open, since reading a
         * lateinit property that was never set throws.
         */
        lateinit var mPreviewSize: Camera.Size

        /**
         * Reopens the camera only when CAMERA is granted. If the screen was left in panorama mode,
         * it returns to the previous mode, which queues a stop and a fresh preview setup;
         * otherwise it sets up the preview directly.
         */
        fun onResume() {
            val permissionResult = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA)
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                if (cameraMode == CameraMode.PANORAMA_MODE) {
                    changeCameraMode(previousCameraMode)
                } else {
                    setupPreviewWithGPUImage(mCurrentCameraId)
                }
            }
        }

        fun onPause() {
            releaseCamera()
        }

        /**
         * Releases the current camera, then moves to the next id modulo the camera count: with 2
         * cameras, 0 goes to 1 and 1 goes back to 0.
         */
        fun switchCamera() {
            releaseCamera()
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras()
            setupPreviewWithGPUImage(mCurrentCameraId)
        }

        /**
         * The open camera, or null when none is open. Every use in the activity goes through a
         * null-safe call, so calls made without a camera do nothing.
         */
        var mCameraInstance: Camera? = null

        /**
         * Posts the camera setup to the camera handler thread, creating the thread on first use.

         * @param id The camera's id to use
         */
        fun setUpBaseCamera(id: Int) {
            // Starts the camera thread and a Handler on its looper on first use; later calls reuse
            // both.
            if (mCameraHandlerThread == null) {
                mCameraHandlerThread = HandlerThread("CAMERA_THREAD")
                mCameraHandlerThread?.start()
                mCameraHandler = Handler(mCameraHandlerThread?.getLooper())
            }
            // The camera setup itself runs later, on the camera thread.
            mCameraHandler?.post(SetUpBaseCameraRunnable(this, id))
        }

        /**
         * Both runnables go to the same looper, so the base setup for id always finishes before
         * the preview setup starts.
         */
        fun setupPreviewWithGPUImage(id: Int) {
            setUpBaseCamera(id)
            mCameraHandler?.post(SetupPreviewWithGpuImageRunnable(this))
        }

        fun startCameraPreview() {
            mCameraHandler?.post(StartCameraPreviewRunnable(this))
        }

        fun stopCameraPreview() {
            mCameraHandler?.post(StopCameraPreviewRunnable(this))
        }

        /**
         * A safe way to get an instance of the Camera object.
         */
        internal fun getCameraInstance(id: Int): Camera? {
            // Returns the camera opened by mCameraHelper, or null when opening throws, for example
            // when another client holds the camera.
            var c: Camera?
            try {
                c = mCameraHelper.openCamera(id)

            } catch (e: Exception) {
                e.printStackTrace()
                c = null
            }

            return c
        }

        /**
         * Clears the preview callback before release, then drops the reference so that later
         * null-safe calls skip the camera.
         */
        private fun releaseCamera() {
            Ultility.log("releaseCamera")
            mCameraInstance?.setPreviewCallback(null)
            mCameraInstance?.release()
            mCameraInstance = null
            Ultility.log("mark mCameraInstance to null")
        }

        /**
         * Preview buffer size in bytes: width × height × bits per pixel of the preview format,
         * divided by 8, plus 32. For 1280×720 at 12 bits this is 11,059,200 / 8 = 1,382,400, plus
         * 32 = 1,382,432. Returns 0 when no camera is open.
         */
        fun getPreviewBufSize(): Int {
            if (mCameraInstance != null) {
                val pixelInfo = PixelFormat()
                PixelFormat.getPixelFormatInfo(mCameraInstance?.parameters?.previewFormat as Int, pixelInfo)
                val sizeInBits = mPreviewSize.width * mPreviewSize.height * pixelInfo.bitsPerPixel

                return sizeInBits / 8 + 32
            }
            return 0
        }
    }

    /**
     * Binds one thumbnail for each mFilterList entry and, on a tap, moves the selection border and
     * switches the filter.
     */
    inner class FilterAdapter : RecyclerView.Adapter<FilterVH>(), View.OnClickListener {
        override fun onBindViewHolder(holder: FilterVH?, position: Int) {
            holder?.itemView?.setOnClickListener(this)
            holder?.tv_filter_name?.text = mFilterList[position].name

            // An entry without a thumbnail shows the raw thumb drawable through Glide; a ready
            // thumbnail is set directly.
            if (mFilterList[position].filterBitmap == null) {
                Glide.with(baseContext)
                        .load(R.drawable.ic_filter_thumb)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder?.imv_filter_type)
            } else {
                holder?.imv_filter_type?.setImageBitmap(mFilterList[position].filterBitmap)
            }
            // Only the item at mFilterIndex shows the border.
            if (mFilterIndex == position) {
                holder?.imv_filter_border?.visibility = View.VISIBLE
            } else {
                holder?.imv_filter_border?.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int = mFilterList.size

        /**
         * The previously selected item is refreshed before switchFilter changes mFilterIndex, then
         * the new one, so the border moves. The loop stops at the current index and does nothing
         * if that index is outside the list.
         */
        override fun onClick(view: View?) {
            val selectedFilter = rv_filter.getChildAdapterPosition(view)
            for (i in 0 until mFilterList.size) {
                if (i == mFilterIndex) {
                    rv_filter.adapter.notifyItemChanged(i)
                    break
                }
            }
            switchFilter(selectedFilter)
            rv_filter.adapter.notifyItemChanged(selectedFilter)
        }

        /**
         * Each item is inflated from item_filter without attaching it to the parent; the
         * RecyclerView attaches it.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FilterVH {
            val v = LayoutInflater.from(baseContext).inflate(R.layout.item_filter, parent, false)
            return FilterVH(v)
        }
    }

    /**
     * Holds the three views of one item_filter row, looked up once per holder.
     */
    class FilterVH(v: View) : RecyclerView.ViewHolder(v) {
        val imv_filter_type: RoundedImageView = v.findViewById(R.id.imv_filter_type) as RoundedImageView
        val tv_filter_name: TextView = v.findViewById(R.id.tv_filter_name) as TextView
        val imv_filter_border: ImageView = v.findViewById(R.id.imv_filter_border) as ImageView
    }

    /**
     * One filter option: its display name, a thumbnail bitmap filled in later and recycled in
     * onDestroy, and the GPUImage filter it applies.
     */
    data class FilterEntity(var name: String, var filterBitmap: Bitmap?, var filterType: GPUImageFilter?)

    companion object {
        /**
         * Folder under the shared Pictures directory that getOutputMediaFile writes into.
         */
        val CAMERA_DIR: String = "BeautyCamera"
    }
}
