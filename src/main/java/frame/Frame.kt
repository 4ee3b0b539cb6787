/*
 * Holds either a bitmap or an image, never both, along with its size and rotation. The bitmap
 * constructor takes the size from the bitmap; the image constructor takes it as given.
 */
package frame

import android.graphics.Bitmap
import android.media.Image

class Frame private constructor(
    val bitmap: Bitmap?,
    val image: Image?,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
) {
    constructor(bitmap: Bitmap, rotationDegrees: Int) : this(bitmap, null, bitmap.width, bitmap.height, rotationDegrees)

    constructor(image: Image, width: Int, height: Int, rotationDegrees: Int) : this(null, image, width, height, rotationDegrees)

    companion object {
        // Accepts only 0, 90, 180 or 270; any other value makes require throw
        // IllegalArgumentException.
        fun checkRotation(degrees: Int) = require(degrees in intArrayOf(0, 90, 180, 270)) { "Invalid rotation: $degrees" }
    }
}
