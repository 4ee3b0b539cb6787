// Stand-in for a camera frame, as no camera is here: an Image over planes of bytes in memory.
package device

import android.media.Image
import java.nio.ByteBuffer

class MemoryImage(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val planes: List<Plane>
) : Image() {
    var closed = false

    override fun getFormat() = format
    override fun getWidth() = width
    override fun getHeight() = height
    /**
     * Timestamp is always 0 here, unlike a camera Image, whose timestamp is its capture time.
     */
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> = planes.toTypedArray()
    override fun close() { closed = true }

    class Plane(bytes: ByteArray, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        private val buffer = ByteBuffer.wrap(bytes)

        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }
}
