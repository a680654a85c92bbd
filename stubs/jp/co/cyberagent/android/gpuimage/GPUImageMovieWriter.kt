// Stand-in for GPUImageMovieWriter, the GPU video encoder of an older gpuimage that no served
// gpuimage has: it draws frames unchanged and encodes and writes nothing; it only logs.
package jp.co.cyberagent.android.gpuimage

import android.util.Log

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * A pass-through filter in the place of the video recorder; records nothing.
 */
class GPUImageMovieWriter : GPUImageFilter() {

    fun startRecording(outputPath: String?, width: Int, height: Int) {
        Log.i(TAG, "startRecording $outputPath ${width}x$height: stand-in, nothing is written")
    }

    fun stopRecording() {
        Log.i(TAG, "stopRecording: stand-in, nothing was written")
    }

    private companion object {
        const val TAG = "GPUImageMovieWriter"
    }
}
