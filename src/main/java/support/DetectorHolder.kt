/*
 * Holds a FailureListener, which in turn reaches the analyzer and its callback.
 */
package support

import scanner.FailureListener

class DetectorHolder(val listener: FailureListener)
