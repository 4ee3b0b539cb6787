/*
 * Turns a Frame into a Task, which later carries the detection result or error.
 */
package detector

import frame.Frame

interface TaskDetector {
    fun process(frame: Frame): Task
}
