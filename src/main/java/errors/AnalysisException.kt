/*
 * A message-only exception; the tests expect one when analysis is detached.
 */
package errors

class AnalysisException(message: String) : Exception(message)
