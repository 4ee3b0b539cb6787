/*
 * Forwards a detection error straight to the analyzer's callback.
 */
package scanner

class FailureListener(val analyzer: MlAnalyzer) {
    fun onFailure(error: Exception) = analyzer.callback.onFailure(error)
}
