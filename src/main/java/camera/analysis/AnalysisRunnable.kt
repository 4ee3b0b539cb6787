/*
 * Runs one analysis step for a camera image. If the analyzer is still attached, it wraps the
 * image's tags, timestamp and rotation into a FrameData and clamps any crop rectangle to the
 * frame. It then builds a Frame, either from a converted ARGB bitmap or straight from the JPEG or
 * YUV_420_888 planes, and passes it to the detector, whose results go to SuccessListener and
 * FailureListener. In NORMAL mode the isBusy flag drops frames while one is outstanding, and each
 * submission schedules a delayed stopClosing call on the main thread. The completer fails only on
 * detachment; otherwise it succeeds right after submission or dropping, without waiting for
 * detection.
 */
package camera.analysis

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.mlkit_vision_common.zzms
import com.google.android.gms.internal.mlkit_vision_common.zzmu
import callback.ResultCallback
import frame.Frame
import scanner.FailureListener
import scanner.MlAnalyzer
import scanner.SuccessListener
import mode.AnalyzeMode
import support.DetectorHolder
import support.YuvConverter
import errors.AnalysisException
import java.nio.Buffer

/**
 * rotationMatrix may be null and is passed unchanged into the FixedImageInfo built in run.
 */
class AnalysisRunnable(
    val analyzer: AnalyzerState,
    val inputProxy: ImageWrapper,
    val rotationMatrix: Matrix?,
    val outputProxy: ImageWrapper,
    val cropRect: Rect,
    val detectorHolder: DetectorHolder,
    val completer: ResultCallback
) : Runnable {

    override fun run() {
        // Returns before any FrameData is built, so nothing needs closing on this path.
        if (!analyzer.isAttached) {
            completer.onFailure(AnalysisException("ImageAnalysis is detached"))
            return
        }

        val tagBundle = inputProxy.imageInfo.tagBundle
        val timestamp = inputProxy.imageInfo.timestamp
        // A mirrored analyzer always reports rotation 0; for example, rotation 90 with mirrored
        // true yields 0.
        val rotation = if (analyzer.mirrored) 0 else analyzer.rotation
        val frameInfo = FixedImageInfo(tagBundle, timestamp, rotation, rotationMatrix)
        val frameData = FrameData(outputProxy, null, frameInfo)
        // An empty cropRect means no cropping. Otherwise (-10,-10,100,100) on a 640x480 frame
        // becomes (0,0,100,100), and (700,0,800,100) does not intersect, so it becomes empty.
        if (!cropRect.isEmpty) {
            // clamp the crop rectangle to the frame bounds
            val rect = Rect(cropRect)
            if (!rect.intersect(0, 0, frameData.width, frameData.height)) {
                rect.setEmpty()
            }
            // The crop is written while holding frameData.lock, so code that reads it under the
            // same lock sees a complete rectangle.
            synchronized(frameData.lock) { frameData.cropRect = rect }
        }

        val listener = detectorHolder.listener
        val mlAnalyzer = listener.analyzer

        val source = frameData.source
        // When the source has no media image, detection is skipped entirely and the completer
        // still gets onSuccess.
        source.image?.let { mediaImage: Image ->

            val imageInfo = frameData.imageInfo

            val frame: Frame
            if (mlAnalyzer.convertYuv) {
                val image = source.image
                val bitmap = Bitmap.createBitmap(
                    image.width,
                    image.height,
                    Bitmap.Config.ARGB_8888
                )
                // The finally block recycles the temporary bitmap and closes frameData whether or
                // not conversion throws.
                frame = try {
                    val context = mlAnalyzer.context.applicationContext
                    val converter = YuvConverter(context)
                    converter.convert(image, bitmap)

                    val preparedBitmap = MlAnalyzer.prepareBitmap(bitmap)
                    // A new YuvConverter is created for every frame, so its allocations, script
                    // and RenderScript context are destroyed here after each use.
                    converter.inputAllocation?.destroy()
                    converter.outputAllocation?.destroy()
                    converter.yuvToRgbScript.destroy()
                    converter.renderScript.destroy()
                    val rotationDegrees = imageInfo.degrees()
                    val startTime = SystemClock.elapsedRealtime()
                    Frame(
                        preparedBitmap,
                        rotationDegrees
                    ).also {
                        zzmu.zza(
                            zzms.zzb("vision-common"),
                            -1,
                            1,
                            startTime,
                            preparedBitmap.height,
                            preparedBitmap.width,
                            preparedBitmap.allocationByteCount,
                            rotationDegrees
                        )
                    }
                } finally {
                    bitmap.recycle()
                    frameData.close()
                }
            } else {
                val rotationDegrees = imageInfo.degrees()
                val startTime = SystemClock.elapsedRealtime()
                Frame.checkRotation(rotationDegrees)
                // Any other format throws IllegalArgumentException out of run, so the completer is
                // never called for that frame.
                Preconditions.checkArgument(
                    mediaImage.format == ImageFormat.JPEG || mediaImage.format == ImageFormat.YUV_420_888,
                    "Only JPEG and YUV_420_888 are supported now"
                )
                val planes = mediaImage.planes
                val limit: Int
                if (mediaImage.format == ImageFormat.JPEG) {
                    // JPEG: decode the single plane and apply the rotation to the bitmap
                    limit = mediaImage.planes[0].buffer.limit()
                    Preconditions.checkArgument(mediaImage.format == ImageFormat.JPEG, "Only JPEG is supported now")
                    val jpegPlanes = mediaImage.planes
                    if (jpegPlanes == null || jpegPlanes.size != 1) {
                        throw IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane")
                    }
                    val buffer = jpegPlanes[0].buffer
                    (buffer as Buffer).rewind()
                    val remaining = buffer.remaining()
                    val bytes = ByteArray(remaining)
                    buffer.get(bytes)
                    val decoded = BitmapFactory.decodeByteArray(bytes, 0, remaining)
                    val width = decoded.width
                    val height = decoded.height
                    val rotated: Bitmap
                    // The rotation is baked into the bitmap, which is why the Frame gets 0. A
                    // 640x480 JPEG at 90 degrees becomes a 480x640 bitmap, filtered because the
                    // last argument is true.
                    if (rotationDegrees == 0) {
                        rotated = Bitmap.createBitmap(decoded, 0, 0, width, height)
                    } else {
                        val matrix = Matrix()
                        matrix.postRotate(rotationDegrees.toFloat())
                        rotated = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true)
                    }
                    frame = Frame(rotated, 0)
                } else {
                    // Each non-null YUV plane buffer is rewound so the Frame built from mediaImage
                    // reads every plane from its start.
                    for (plane in planes) {
                        if (plane.buffer != null) {
                            (plane.buffer as Buffer).rewind()
                        }
                    }
                    frame = Frame(
                        mediaImage,
                        mediaImage.width,
                        mediaImage.height,
                        rotationDegrees
                    )
                    // The first plane's limit is scaled by 3/2, multiplying before dividing in
                    // integer math; a limit of 307200 gives 460800.
                    limit = mediaImage.planes[0].buffer.limit() * 3 / 2
                }
                zzmu.zza(
                    zzms.zzb("vision-common"),
                    mediaImage.format,
                    5,
                    startTime,
                    mediaImage.height,
                    mediaImage.width,
                    limit,
                    rotationDegrees
                )
            }

            val mode = mlAnalyzer.analyzeMode

            // Only NORMAL mode drops frames: while the analyzer is busy, the FrameData is closed
            // and nothing is submitted. Other modes submit every frame.
            if (mode == AnalyzeMode.NORMAL && mlAnalyzer.isBusy) {
                frameData.close()
            } else {
                if (mode == AnalyzeMode.NORMAL) {
                    // Set before process is called, so frames arriving on this path until the flag
                    // is cleared are dropped by the check above.
                    mlAnalyzer.isBusy = true
                }

                // The safe calls mean a null detector submits nothing and registers no listeners.
                // SuccessListener receives frameData, frame and mediaImage to use once detection
                // completes.
                mlAnalyzer.detector?.process(frame)
                    ?.addOnSuccessListener(
                        SuccessListener(
                            mlAnalyzer,
                            frameData,
                            frame,
                            mediaImage,
                            0
                        )
                    )
                    ?.addOnFailureListener(FailureListener(mlAnalyzer))

                // in NORMAL mode, run the follow-up on the main thread after the configured delay
                if (mlAnalyzer.analyzeMode == AnalyzeMode.NORMAL) {
                    // The mode is read again here instead of reusing mode, and a new main-looper
                    // Handler is created for each submission.
                    Handler(Looper.getMainLooper()).postDelayed({
                        mlAnalyzer.stopClosing()
                    }, mlAnalyzer.delayMillis.toLong())
                }
            }
        }

        // Reached after detection has only been started or the frame dropped, so success here does
        // not mean a result exists.
        completer.onSuccess(null)
    }
}
