/*
 * Receives the outcome of one analysis: either a result of any type, or the exception that ended
 * it.
 */
package callback

interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onFailure(error: Exception)
}
