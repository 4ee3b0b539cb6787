/*
 * Runs analysis over the JPEG files listed in the comma-separated frames property, using rotation
 * from the rotation property, and prints one line per file. The detector reports each frame's
 * size, its rotation and, for bitmap frames, the centre pixel in hex. Each file becomes a
 * one-plane JPEG MemoryImage sized from its decoded bounds. After each run, the main looper idles
 * past the delay so that NORMAL mode does not drop the next file.
 */
package example

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import callback.ResultCallback
import camera.analysis.AnalysisRunnable
import camera.analysis.AnalyzerState
import camera.analysis.FixedImageInfo
import camera.analysis.ImageWrapper
import detector.Task
import detector.TaskDetector
import device.MemoryImage
import frame.Frame
import mode.AnalyzeMode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import scanner.FailureListener
import scanner.MlAnalyzer
import support.DetectorHolder
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalysisExample {
    @Test
    fun analyse() {
        val state = AnalyzerState(rotation = System.getProperty("rotation", "0").toInt())
        val printer = object : ResultCallback {
            // The printer also serves as the completer, whose null successes print nothing.
            override fun onSuccess(result: Any?) = result?.let(::println) ?: Unit
            override fun onFailure(error: Exception) = println("error: $error")
        }
        val detector = object : TaskDetector {
            override fun process(frame: Frame) = Task().apply {
                val centre = frame.bitmap?.run { ", centre pixel #%08x".format(getPixel(width / 2, height / 2)) }
                setResult("${frame.width}x${frame.height}, rotation ${frame.rotationDegrees}${centre.orEmpty()}")
            }
        }
        val analyzer = MlAnalyzer(RuntimeEnvironment.getApplication(), detector, printer, AnalyzeMode.NORMAL)
        val holder = DetectorHolder(FailureListener(analyzer))
        // An unset property splits into one empty name, which the filter removes, so no files are
        // run.
        for (name in System.getProperty("frames", "").split(',').filter { it.isNotEmpty() }) {
            val bytes = File(name).readBytes()
            // Decodes only the bounds, which gives width and height without building a bitmap.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val plane = MemoryImage.Plane(bytes, 0, 0)
            val frame = ImageWrapper(MemoryImage(ImageFormat.JPEG, bounds.outWidth, bounds.outHeight, listOf(plane)), FixedImageInfo(name, 0, 0, null))
            print("$name: ")
            AnalysisRunnable(state, frame, null, frame, Rect(), holder, printer).run()
            ShadowLooper.idleMainLooper(analyzer.delayMillis + 1L, TimeUnit.MILLISECONDS)
        }
    }
}
