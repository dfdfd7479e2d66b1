// Stand-in for the IDE's line separator kinds.
package com.intellij.util

enum class LineSeparator(val separatorString: String) {
  LF("\n"), CRLF("\r\n"), CR("\r");

  companion object {
    @JvmStatic fun getSystemLineSeparator(): LineSeparator = if (System.lineSeparator() == "\r\n") CRLF else LF
  }
}
