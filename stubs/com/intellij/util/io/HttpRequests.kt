// Stand-in for the IDE's HTTP request helper: a plain URL connection; an answer other than 2xx throws an IOException.
package com.intellij.util.io

import java.io.Reader
import java.net.URI
import java.net.URLConnection

object HttpRequests {
  @JvmStatic
  fun request(url: String): RequestBuilder = RequestBuilder(url)

  fun interface RequestProcessor<T> {
    fun process(request: Request): T
  }

  class RequestBuilder(private val url: String) {
    fun <T> connect(processor: RequestProcessor<T>): T = processor.process(Request(URI(url).toURL().openConnection()))
  }

  class Request(private val connection: URLConnection) {
    val reader: Reader get() = connection.getInputStream().reader()
  }
}
