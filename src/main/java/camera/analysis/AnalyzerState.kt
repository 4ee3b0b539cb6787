/*
 * Holds mutable analysis settings: whether analysis is attached, whether it is mirrored, and the
 * rotation in degrees.
 */
package camera.analysis

class AnalyzerState(
    var isAttached: Boolean = true,
    var mirrored: Boolean = false,
    var rotation: Int = 0
)
