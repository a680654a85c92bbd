/*
 * Reads the saved pictures once in onCreate and shows them in a RecyclerView grid built in code,
 * with Glide loading each file into a cropped cell. The list is a snapshot. Pictures saved after
 * onCreate appear only when the activity is created again.
 */
package com.torrato.phonex.os11filter.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import java.io.File

/**
 * Shows the saved pictures of Pictures/BeautyCamera, newest first, in a three-column grid.
 */
class GalleryActivity : AppCompatActivity() {
    private lateinit var pictures: List<File>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pictures = getSavedPictures()
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = GridLayoutManager(this, COLUMNS)
        recyclerView.adapter = PictureAdapter()
        setContentView(recyclerView)
    }

    inner class PictureAdapter : RecyclerView.Adapter<PictureVH>() {
        /**
         * Each cell is a third of the screen width tall and fills its column, so cells are about
         * square: a screen 1080 px wide gives 360 px.
         */
        private val itemHeight = resources.displayMetrics.widthPixels / COLUMNS

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PictureVH {
            val imageView = ImageView(this@GalleryActivity)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
            return PictureVH(imageView)
        }

        override fun onBindViewHolder(holder: PictureVH, position: Int) {
            // Glide decodes the file off the main thread and crops it to the cell. into() replaces
            // any earlier load on a recycled view, so a reused holder never shows a stale picture.
            Glide.with(this@GalleryActivity).load(pictures[position]).centerCrop().into(holder.imageView)
        }

        override fun getItemCount(): Int = pictures.size
    }

    class PictureVH(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    private companion object {
        const val COLUMNS = 3
    }
}
