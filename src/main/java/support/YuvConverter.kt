/*
 * Converts a three-plane YUV image into a bitmap with RenderScript. The planes are repacked into
 * one NV21 array, which passes through the YUV-to-RGB intrinsic into the bitmap. The context and
 * script are built once per converter, but each convert call makes new allocations and stores the
 * latest ones in the two fields.
 */
package support

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB

class YuvConverter(context: Context) {
    val renderScript: RenderScript = RenderScript.create(context)
    val yuvToRgbScript: ScriptIntrinsicYuvToRGB =
        ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript))
    var inputAllocation: Allocation? = null
    var outputAllocation: Allocation? = null

    fun convert(image: Image, bitmap: Bitmap) {
        // The script reads NV21: all of Y, then V and U interleaved at half resolution.
        val (y, u, v) = image.planes
        // Sizes the array as a full-size Y plane plus quarter-size V and U planes; for a 4x2 image
        // that is 8 + 2 + 2 = 12 bytes.
        val nv21 = ByteArray(image.width * image.height * 3 / 2)
        var i = 0
        fun copy(plane: Image.Plane, row: Int, col: Int) {
            // Reads by absolute index, so the buffer position never moves. The row and pixel
            // strides let padded or interleaved planes be read.
            nv21[i++] = plane.buffer.get(row * plane.rowStride + col * plane.pixelStride)
        }
        for (row in 0 until image.height) for (col in 0 until image.width) copy(y, row, col)
        for (row in 0 until image.height / 2) for (col in 0 until image.width / 2) {
            copy(v, row, col)
            copy(u, row, col)
        }
        val input = Allocation.createSized(renderScript, Element.U8(renderScript), nv21.size)
        val output = Allocation.createFromBitmap(renderScript, bitmap)
        inputAllocation = input
        outputAllocation = output
        input.copyFrom(nv21)
        yuvToRgbScript.setInput(input)
        yuvToRgbScript.forEach(output)
        output.copyTo(bitmap)
    }
}
