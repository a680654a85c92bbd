/*
 * A transparent view that takes every touch over the camera preview and feeds it to two detectors.
 * The scale detector turns pinches into absolute zoom levels from the open camera's parameters,
 * reached through the CameraLoader. The gesture detector turns horizontal flings into swipe
 * callbacks and taps into focus and metering rectangles in view coordinates. The owner calls
 * onAutoFocusBegin and onAutoFocusComplete to show and clear the focus rectangle, and toggles the
 * rule-of-thirds grid. Until setCameraLoader and setSwipeListener have been called, pinches do
 * nothing and the callbacks are skipped.
 */
package com.torrato.phonex.os11filter.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.torrato.phonex.os11filter.activity.MainActivity

/**
 * Transparent layer over the camera preview: turns swipes, pinches and taps into mode changes,
 * zoom levels and focus areas, and draws the focus rectangle and the optional 3x3 grid.
 */
class FocusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Rectangles are in this view's pixel coordinates, and zoom levels arrive already clamped to
     * the camera's range of 0 to maxZoom.
     */
    interface SwipeListener {
        fun onSwipeLeft()
        fun onSwipeRight()
        fun onScale(zoomLevel: Int)
        fun onManualFocus(localFocusRect: Rect, localMeteringRect: Rect)
    }

    private var loader: MainActivity.CameraLoader? = null
    private var listener: SwipeListener? = null
    private var focusRect: Rect? = null
    private var drawGrid = false

    private val density = resources.displayMetrics.density
    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#FFD54F")
        strokeWidth = 2 * density
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(160, 255, 255, 255)
        strokeWidth = density
    }

    // Zoom range of the open camera, read when a pinch begins; maxZoom 0 means no zoom.
    private var beginZoom = 0
    private var maxZoom = 0
    /**
     * The product of all scale factors since the pinch began, reset to 1 at each begin.
     */
    private var pinchScale = 1f

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is what lets GestureDetector go on to report a fling or a tap for
        // this touch.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            // A fling counts as a swipe only if it is more horizontal than vertical, at least 40
            // dp long and faster than 100 px/s horizontally. At density 3 it must cover 120 px.
            if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < SWIPE_DISTANCE_DP * density ||
                    Math.abs(velocityX) < SWIPE_VELOCITY) {
                return false
            }
            // A negative dx means the finger moved left.
            if (dx < 0) listener?.onSwipeLeft() else listener?.onSwipeRight()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The focus square is 72 dp and the metering square one and a half times that, so 216
            // and 324 px at density 3.
            val size = (FOCUS_SIZE_DP * density).toInt()
            listener?.onManualFocus(rectAround(e.x, e.y, size), rectAround(e.x, e.y, size * 3 / 2))
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Read again at each pinch start, so after a camera switch the next pinch uses the new
            // camera's zoom range.
            val params = loader?.mCameraInstance?.parameters
            if (params == null || !params.isZoomSupported) {
                // Setting maxZoom to 0 also makes onScale ignore any further events of this pinch.
                maxZoom = 0
                return false
            }
            beginZoom = params.zoom
            maxZoom = params.maxZoom
            pinchScale = 1f
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (maxZoom == 0) return false
            pinchScale *= detector.scaleFactor
            // Zoom changes linearly with the pinch: level = beginZoom + (pinchScale - 1) *
            // maxZoom, then clamped. With begin 10 and max 60, spreading to 1.5 gives 10 + 30 =
            // 40, and pinching to 0.5 gives -20, clamped to 0.
            val level = (beginZoom + (pinchScale - 1) * maxZoom).toInt().coerceIn(0, maxZoom)
            listener?.onScale(level)
            return true
        }
    })

    fun setCameraLoader(cameraLoader: MainActivity.CameraLoader) {
        loader = cameraLoader
    }

    fun setSwipeListener(listener: SwipeListener) {
        this.listener = listener
    }

    fun onAutoFocusBegin(rect: Rect) {
        focusRect = rect
        invalidate()
    }

    fun onAutoFocusComplete() {
        focusRect = null
        invalidate()
    }

    fun getCurrentFocusRect(): Rect? = focusRect

    fun getShouldDrawGridView(): Boolean = drawGrid

    fun setShouldDrawGridView(shouldDraw: Boolean) {
        drawGrid = shouldDraw
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawGrid) {
            val w = width.toFloat()
            val h = height.toFloat()
            for (i in 1..2) {
                // Two vertical and two horizontal lines at one and two thirds of the view.
                canvas.drawLine(w * i / 3, 0f, w * i / 3, h, gridPaint)
                canvas.drawLine(0f, h * i / 3, w, h * i / 3, gridPaint)
            }
        }
        focusRect?.let { canvas.drawRect(it, focusPaint) }
    }

    /** A square of [size] centred on (x, y), moved and cut to lie inside the view. */
    private fun rectAround(x: Float, y: Float, size: Int): Rect {
        // When the view is smaller than size, the square is cut to fit; the clamps then keep it
        // inside. With width 1080 and size 216, a tap at x 50 gives left 50 - 108 = -58, clamped
        // to 0.
        val w = Math.min(size, width)
        val h = Math.min(size, height)
        val left = (x - w / 2f).toInt().coerceIn(0, width - w)
        val top = (y - h / 2f).toInt().coerceIn(0, height - h)
        return Rect(left, top, left + w, top + h)
    }

    companion object {
        private const val FOCUS_SIZE_DP = 72
        private const val SWIPE_DISTANCE_DP = 40
        private const val SWIPE_VELOCITY = 100
    }
}
