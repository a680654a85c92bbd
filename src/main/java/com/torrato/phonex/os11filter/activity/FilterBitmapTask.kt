/*
 * Applies each listed filter to one raw bitmap in the background, stores each result on its entry,
 * then schedules a UI list refresh.
 */
package com.torrato.phonex.os11filter.activity

import android.graphics.Bitmap

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class FilterBitmapTask(val activity: MainActivity,
                       private val rawFilterBmp: Bitmap) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<MainActivity>) {

        activity.mFilterList.forEach {
            it.filterType.apply {
                // The shared GPUImage is reconfigured for each entry before its result is read.
                activity.filterGPUImage.setFilter(this)
                activity.filterGPUImage.setImage(rawFilterBmp)
                it.filterBitmap = activity.filterGPUImage.bitmapWithFilterApplied
            }
        }

        p1.uiThread(FilterBitmapUiUpdate(this))
    }
}
