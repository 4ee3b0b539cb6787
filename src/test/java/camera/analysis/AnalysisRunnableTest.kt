/*
 * Drives AnalysisRunnable under Robolectric with a fake detector that records each frame and task
 * and, by default, completes each task at once with "found". Each test builds MemoryImages, runs
 * analyses synchronously, and checks the recorded frames, the analyzer callback (detected) and the
 * completion callback (completer). The cases are detachment, YUV frames, JPEG frames, YUV
 * conversion, dropping frames in NORMAL mode, unsupported input and detector errors.
 */
package camera.analysis

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import callback.ResultCallback
import detector.Task
import detector.TaskDetector
import device.MemoryImage
import errors.AnalysisException
import frame.Frame
import mode.AnalyzeMode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import scanner.FailureListener
import scanner.MlAnalyzer
import support.DetectorHolder
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalysisRunnableTest {
    class Recorder : ResultCallback {
        val results = mutableListOf<Any?>()
        val errors = mutableListOf<Exception>()
        override fun onSuccess(result: Any?) { results += result }
        override fun onFailure(error: Exception) { errors += error }
    }

    /**
     * Shared by every run within a test; tests change it to detach, mirror or set an invalid
     * rotation.
     */
    private val state = AnalyzerState(rotation = 90)
    private val detected = Recorder()
    private val completer = Recorder()
    private val frames = mutableListOf<Frame>()
    private val tasks = mutableListOf<Task>()
    /**
     * Set to false to leave tasks pending, so a test can complete them by hand.
     */
    private var completeAtOnce = true
    private val detector = object : TaskDetector {
        override fun process(frame: Frame) = Task().also {
            frames += frame
            tasks += it
            if (completeAtOnce) it.setResult("found")
        }
    }

    /**
     * The delay is fixed at 100 ms, which is exactly how long the dropping test idles the main
     * looper.
     */
    private fun analyzer(mode: AnalyzeMode = AnalyzeMode.CONTINUOUS, convertYuv: Boolean = false) =
        MlAnalyzer(RuntimeEnvironment.getApplication(), detector, detected, mode, convertYuv, 100)

    private fun run(analyzer: MlAnalyzer, image: Image?) {
        val wrapper = ImageWrapper(image, FixedImageInfo(null, 0, 0, null))
        AnalysisRunnable(state, wrapper, null, wrapper, Rect(), DetectorHolder(FailureListener(analyzer)), completer).run()
    }

    private fun yuv(format: Int = ImageFormat.YUV_420_888) =
        MemoryImage(format, 4, 2, listOf(4, 2, 2).map { MemoryImage.Plane(ByteArray(it * 2), it, 1) })

    @Test
    fun detachedAnalysisFailsWithoutDetecting() {
        state.isAttached = false
        run(analyzer(), yuv())
        assertEquals("ImageAnalysis is detached", (completer.errors.single() as AnalysisException).message)
        // Detachment reaches the completer as an AnalysisException, and the detector is never
        // called.
        assertTrue(frames.isEmpty())
    }

    @Test
    fun yuvFrameIsDetectedAndItsResultReachesTheCallback() {
        val image = yuv()
        run(analyzer(), image)
        val frame = frames.single()
        assertSame(image, frame.image)
        // The size comes from the image and the rotation from the state. In the second run,
        // mirroring makes the rotation 0.
        assertEquals(listOf(4, 2, 90), listOf(frame.width, frame.height, frame.rotationDegrees))
        assertEquals(listOf("found"), detected.results)
        // The completer records a null success, the detector's result reaches the analyzer
        // callback, and the image ends up closed.
        assertEquals(listOf(null), completer.results)
        assertTrue(image.closed)

        state.mirrored = true
        run(analyzer(), yuv())
        assertEquals(0, frames.last().rotationDegrees)
    }

    @Test
    fun jpegFrameIsDecodedAndRotated() {
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        run(analyzer(), MemoryImage(ImageFormat.JPEG, 4, 2, listOf(MemoryImage.Plane(jpeg.toByteArray(), 0, 0))))
        val bitmap = frames.single().bitmap!!
        // The 4x2 JPEG comes back as a 2x4 bitmap with rotation 0, so the 90-degree turn is
        // applied to the pixels rather than passed on.
        assertEquals(listOf(2, 4, 0), listOf(bitmap.width, bitmap.height, frames.single().rotationDegrees))
    }

    @Test
    fun convertedYuvFrameIsABitmapThatOutlivesTheConversion() {
        val image = yuv()
        run(analyzer(convertYuv = true), image)
        val bitmap = frames.single().bitmap!!
        // Unlike JPEG, conversion keeps the 4x2 size and passes rotation 90 along. The bitmap must
        // stay unrecycled after the source image closes.
        assertEquals(listOf(4, 2, 90), listOf(bitmap.width, bitmap.height, frames.single().rotationDegrees))
        assertFalse(bitmap.isRecycled)
        assertTrue(image.closed)
    }

    @Test
    fun normalModeDropsFramesWhileBusyUntilTheDelayPasses() {
        val normal = analyzer(AnalyzeMode.NORMAL)
        run(normal, yuv())
        val dropped = yuv()
        // Although the first task completed at once, the analyzer stays busy through the 100 ms
        // delay, so this frame is dropped but still closed.
        run(normal, dropped)
        assertEquals(1, frames.size)
        assertTrue(dropped.closed)
        // Advancing the main looper by the delay lets the next frame through.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        run(normal, yuv())
        assertEquals(2, frames.size)

        val continuous = analyzer()
        // CONTINUOUS mode never drops frames: both runs reach the detector, for 4 frames in total.
        repeat(2) { run(continuous, yuv()) }
        assertEquals(4, frames.size)
    }

    @Test
    fun unsupportedFormatAndRotationThrow() {
        // Format NV21 and rotation 45 are both rejected before the detector sees a frame.
        assertThrows(IllegalArgumentException::class.java) { run(analyzer(), yuv(ImageFormat.NV21)) }
        state.rotation = 45
        assertThrows(IllegalArgumentException::class.java) { run(analyzer(), yuv()) }
        assertTrue(frames.isEmpty())
    }

    @Test
    fun detectorErrorReachesTheCallbackAndAMissingImageStillSucceeds() {
        completeAtOnce = false
        run(analyzer(), yuv())
        val error = Exception("no detection")
        // The error reaches the analyzer callback only when the pending task fails, and no result
        // is recorded.
        tasks.single().setError(error)
        assertEquals(listOf(error), detected.errors)
        assertTrue(detected.results.isEmpty())

        // A null image gives the detector no frame, yet the completer still records a null
        // success.
        run(analyzer(), null)
        assertEquals(1, frames.size)
        assertEquals(listOf(null, null), completer.results)
    }
}
