/*
 * Holds per-frame metadata: a tag, a timestamp, a rotation and an optional matrix. degrees()
 * returns the rotation unchanged.
 */
package camera.analysis

import android.graphics.Matrix

class FixedImageInfo(val tagBundle: Any?, val timestamp: Long, val rotation: Int, val matrix: Matrix?) {
    fun degrees() = rotation
}
