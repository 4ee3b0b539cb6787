/*
 * Bundles a detector, the result callback and the analysis options: mode, YUV conversion and a
 * delay in milliseconds. isBusy is volatile so that every thread sees its latest value.
 */
package scanner

import android.content.Context
import android.graphics.Bitmap
import callback.ResultCallback
import detector.TaskDetector
import mode.AnalyzeMode

class MlAnalyzer(
    val context: Context,
    val detector: TaskDetector?,
    val callback: ResultCallback,
    val analyzeMode: AnalyzeMode = AnalyzeMode.NORMAL,
    val convertYuv: Boolean = false,
    val delayMillis: Int = 0
) {
    @Volatile
    var isBusy = false

    fun stopClosing() {
        isBusy = false
    }

    companion object {
        /**
         * Returns an immutable ARGB_8888 copy of the given bitmap.
         */
        fun prepareBitmap(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }
}
