/*
 * Drives MainActivity under Robolectric to check the filter chooser: opening and closing it with
 * the filter button, the 18 listed filters, how a tapped filter reaches the GPUImage preview,
 * thumbnails, and getFilterFromFilterList. In photo mode the tapped filter is used alone; in video
 * mode it is chained before mMovieWriter. Each test starts the activity through Phone.start, after
 * setUp has configured the device and emptied RendererStandIn.rendered, the shared record of the
 * filters the thumbnail renderer was asked to use. The preview filter is read by reflection from
 * GPUImage's private field named filter. Phone.idle follows each click so posted work and
 * animations finish before the asserts.
 */
package com.torrato.phonex.os11filter

import android.Manifest
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.makeramen.roundedimageview.RoundedDrawable
import com.torrato.phonex.os11filter.activity.MainActivity
import com.torrato.phonex.os11filter.activity.getFilterFromFilterList
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The filter chooser, its thumbnails and the filter-by-index rule. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RendererStandIn::class, JpegCamera::class], instrumentedPackages = ["jp.co.cyberagent.android.gpuimage"])
class FilterTest {
    @Before
    fun setUp() {
        Phone.setUp()
        // rendered is a static list shared by every test in the JVM. It is emptied before each
        // test, or the thumbnail test could pass on filters recorded by an earlier one.
        RendererStandIn.rendered.clear()
    }

    /**
     * Reads GPUImage's private field named filter by reflection, because that is the filter the
     * preview actually draws with.
     */
    private fun MainActivity.previewFilter() = ReflectionHelpers.getField<GPUImageFilter>(mGPUImage, "filter")

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, and the
     * cast then throws, so this is used only for rows on screen such as 0 and 2.
     */
    private fun MainActivity.holder(i: Int) = rv_filter.findViewHolderForAdapterPosition(i) as MainActivity.FilterVH

    private fun MainActivity.tapFilter(i: Int) {
        holder(i).itemView.performClick()
        Phone.idle(this)
    }

    @Test
    fun chooserOpensClosesAndAppliesTheTappedFilter() {
        val activity = Phone.start().get()
        activity.imv_filter.performClick()
        Phone.idle(activity)
        assertTrue(activity.rv_filter.height > 0)
        assertEquals(activity.rv_filter.tag as Int, activity.rv_filter.height)
        assertEquals(View.INVISIBLE, activity.ll_camera_mode_container.visibility)
        assertEquals(R.drawable.ic_effect_selected, shadowOf(activity.imv_filter.drawable).createdFromResId)
        val adapter = activity.rv_filter.adapter as MainActivity.FilterAdapter
        assertEquals(18, adapter.itemCount)
        // Binds a fresh holder for each position rather than reading the on-screen rows, so all 18
        // names are checked even when only some rows are laid out.
        val names = (0 until 18).map { adapter.createViewHolder(activity.rv_filter, 0).apply { adapter.bindViewHolder(this, it) }.tv_filter_name.text }
        assertEquals(activity.mFilterList.map { it.name }, names)

        // Index 2 is expected to be the grayscale filter. The border marks the chosen row and is
        // GONE on the others.
        activity.tapFilter(2)
        assertEquals(2, activity.mFilterIndex)
        assertTrue(activity.previewFilter() is GPUImageGrayscaleFilter)
        assertEquals(View.VISIBLE, activity.holder(2).imv_filter_border.visibility)
        assertEquals(View.GONE, activity.holder(0).imv_filter_border.visibility)

        // A second tap on the filter button closes the chooser, collapsing rv_filter to height 0
        // and showing the mode row again.
        activity.imv_filter.performClick()
        Phone.idle(activity)
        assertEquals(0, activity.rv_filter.height)
        assertEquals(View.VISIBLE, activity.ll_camera_mode_container.visibility)
    }

    @Test
    fun videoModeChainsTheFilterBeforeTheMovieWriter() {
        val activity = Phone.start().get()
        // Video mode is chosen before the chooser opens, so the tapped filter must be grouped
        // ahead of mMovieWriter rather than replace it.
        activity.ll_video.performClick()
        activity.imv_filter.performClick()
        Phone.idle(activity)
        activity.tapFilter(2)
        val filters = (activity.previewFilter() as GPUImageFilterGroup).filters
        assertEquals(2, filters.size)
        assertTrue(filters[0] is GPUImageGrayscaleFilter)
        assertSame(activity.mMovieWriter, filters[1])

        // RECORD_AUDIO is granted only here, since Phone.setUp grants camera and storage only.
        // After the shot the chain must still start with the grayscale filter and end with the
        // writer.
        shadowOf(Phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.imv_shot.performClick()
        val recorded = (activity.previewFilter() as GPUImageFilterGroup).filters
        assertTrue(recorded[0] is GPUImageGrayscaleFilter)
        assertSame(activity.mMovieWriter, recorded[1])
    }

    @Test
    fun everyFilterGetsAThumbnailRenderedWithItsOwnFilter() {
        val activity = Phone.start().get()
        // Thumbnails are made off the main thread, so the test polls for up to 10 seconds until
        // every entry has a bitmap. It then runs the main looper for a second so that results
        // posted back reach the rows.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.mFilterList.any { it.filterBitmap == null } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (entry in activity.mFilterList) {
            // Identity, not equality: each thumbnail must have been rendered with the very filter
            // object stored in its entry.
            assertTrue(entry.name, entry.filterBitmap != null && RendererStandIn.rendered.any { it === entry.filterType })
        }
        val shown = activity.holder(0).imv_filter_type.drawable as RoundedDrawable
        // RoundedImageView wraps the bitmap in a RoundedDrawable, whose sourceBitmap must be the
        // entry's bitmap itself.
        assertSame(activity.mFilterList[0].filterBitmap, shown.sourceBitmap)
    }

    @Test
    fun filterOfIndexIsANewInstanceOfTheListsClass() {
        val activity = Phone.start().get()
        // For every index the result must be a new object of the same class as the list's filter,
        // so the filter in use is never the list's own instance.
        activity.mFilterList.forEachIndexed { i, entry ->
            val filter = getFilterFromFilterList(activity, i)
            assertEquals(entry.filterType!!.javaClass, filter.javaClass)
            assertNotSame(entry.filterType, filter)
        }
        // Index 0 is the plain GPUImageFilter, which passes the image through unchanged.
        assertEquals(GPUImageFilter::class.java, getFilterFromFilterList(activity, 0).javaClass)
    }
}
