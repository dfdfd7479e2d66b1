// Stand-in for the vendor's cloud model library: HTTP status errors of the LLM service.
package ai.grazie.model.cloud.exceptions

sealed class HTTPStatusException(val status: Int, message: String) : Exception(message) {
  class UnavailableForLegalReasons(message: String) : HTTPStatusException(451, message)
  class Other(status: Int, message: String) : HTTPStatusException(status, message)
}
