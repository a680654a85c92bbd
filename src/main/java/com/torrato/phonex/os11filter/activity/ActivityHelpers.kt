/*
 * Shared helpers for the camera screens: the self-timer tables, a camera-feature check, a factory
 * that builds a fresh filter for a filter index, and the listing of saved pictures. getLatestImage
 * is built on getSavedPictures, so the gallery button and the gallery grid share one folder, one
 * extension filter (jpg, jpeg, png, any case) and one newest-first order. A missing folder makes
 * listFiles return null, which becomes an empty list.
 */
package com.torrato.phonex.os11filter.activity

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Environment

import com.torrato.phonex.os11filter.filter.IFAmaroFilter
import com.torrato.phonex.os11filter.filter.IFBrannanFilter
import com.torrato.phonex.os11filter.filter.IFEarlybirdFilter
import com.torrato.phonex.os11filter.filter.IFHefeFilter
import com.torrato.phonex.os11filter.filter.IFInkwellFilter
import com.torrato.phonex.os11filter.filter.IFLomoFilter
import com.torrato.phonex.os11filter.filter.IFNashvilleFilter
import com.torrato.phonex.os11filter.filter.IFSierraFilter
import com.torrato.phonex.os11filter.filter.IFWaldenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDilationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import java.io.File

/**
 * Self-timer seconds per timerIndex (off, 3 s, 10 s) and the label shown beside the timer button.
 */
val TIMER_LEFT = intArrayOf(0, 3, 10)
/**
 * OptionView reads indices 0 to 2 of this array as the timer labels, so it needs three entries in
 * the same order as TIMER_LEFT.
 */
val TIMER_LEFT_TEXT = arrayOf("Off", "3s", "10s")

/**
 * True when the device declares FEATURE_CAMERA, which covers a back-facing camera only; it does
 * not show that a camera can actually be opened.
 */
fun checkCameraHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

/**
 * A new filter of the given index, in the order and with the parameters of MainActivity's mFilterList.
 */
fun getFilterFromFilterList(context: Context, index: Int): GPUImageFilter = when (index) {
    // Index 0 and any index outside 1..17 fall to the else branch, a plain pass-through
    // GPUImageFilter. Each call builds a new instance, and TakePhotoTask relies on that to give
    // its save and its thumbnail separate filters.
    1 -> GPUImageVignetteFilter(PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f), 0.3f, 0.75f)
    2 -> GPUImageGrayscaleFilter()
    3 -> IFAmaroFilter(context)
    4 -> IFBrannanFilter(context)
    5 -> IFSierraFilter(context)
    6 -> IFEarlybirdFilter(context)
    7 -> IFHefeFilter(context)
    8 -> IFLomoFilter(context)
    9 -> IFNashvilleFilter(context)
    10 -> GPUImageColorInvertFilter()
    11 -> IFWaldenFilter(context)
    12 -> GPUImageSepiaToneFilter()
    13 -> GPUImageBulgeDistortionFilter()
    14 -> GPUImageToonFilter()
    15 -> GPUImageSketchFilter()
    16 -> GPUImageDilationFilter()
    17 -> IFInkwellFilter(context)
    else -> GPUImageFilter()
}

/**
 * The pictures saved under Pictures/BeautyCamera, newest first.
 */
fun getSavedPictures(): List<File> =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MainActivity.CAMERA_DIR)
                .listFiles { file -> file.isFile && file.extension.lowercase() in listOf("jpg", "jpeg", "png") }
                ?.sortedByDescending { it.lastModified() } ?: emptyList()

/**
 * Path of the newest saved picture, "" when there is none.
 */
fun getLatestImage(context: Context): String = getSavedPictures().firstOrNull()?.absolutePath ?: ""
