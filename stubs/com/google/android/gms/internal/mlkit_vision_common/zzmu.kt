// Stand-in for ML Kit's input-frame logging, which needs ML Kit's runtime: zzms is a
// component's logger, zzmu logs one frame.
package com.google.android.gms.internal.mlkit_vision_common

import android.os.SystemClock
import android.util.Log

class zzms(val name: String) {
    companion object {
        fun zzb(name: String) = zzms(name)
    }
}

object zzmu {
    fun zza(logger: zzms, format: Int, source: Int, startTime: Long, height: Int, width: Int, size: Int, rotation: Int) {
        val millis = SystemClock.elapsedRealtime() - startTime
        Log.d(logger.name, "format $format source $source ${width}x$height size $size rotation $rotation $millis ms")
    }
}
