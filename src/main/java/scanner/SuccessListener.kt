/*
 * On success, it closes the frame data first and then hands the result to the analyzer's callback.
 */
package scanner

import android.media.Image
import camera.analysis.FrameData
import frame.Frame

class SuccessListener(
    val analyzer: MlAnalyzer,
    val frameData: FrameData,
    frame: Frame,
    image: Image,
    index: Int
) {
    fun onSuccess(result: Any?) {
        frameData.close()
        analyzer.callback.onSuccess(result)
    }
}
