/*
 * Pairs a possibly null Image with its metadata. A null image reports zero width and height, and
 * close() then does nothing.
 */
package camera.analysis

import android.media.Image

class ImageWrapper(val image: Image?, val imageInfo: FixedImageInfo) {
    val width get() = image?.width ?: 0
    val height get() = image?.height ?: 0

    fun close() = image?.close()
}
