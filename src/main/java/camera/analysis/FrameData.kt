/*
 * Wraps an ImageWrapper with a size. When that size is null, the width and height fall back to the
 * source's own. close() closes the source.
 */
package camera.analysis

import android.graphics.Rect
import android.util.Size

class FrameData(val source: ImageWrapper, size: Size?, val imageInfo: FixedImageInfo) {
    val width = size?.width ?: source.width
    val height = size?.height ?: source.height
    val lock = Any()
    var cropRect = Rect()

    fun close() = source.close()
}
