/*
 * Runs on the UI thread after filtering and tells the filter RecyclerView's adapter that every
 * item may have changed.
 */
package com.torrato.phonex.os11filter.activity

import android.support.v7.widget.RecyclerView

import com.torrato.phonex.os11filter.R

class FilterBitmapUiUpdate(private val task: FilterBitmapTask) : (MainActivity) -> Unit {
    override fun invoke(p1: MainActivity) {
        task.activity.findViewById<RecyclerView>(R.id.rv_filter).adapter.notifyDataSetChanged()
    }
}
