package com.intellij.jupyter.core.jupyter.nbformat

/** The mime types of notebook outputs that the IDE shows. */
enum class MimeType(val mimeType: String) {
  TEXT_PLAIN("text/plain"),
  TEXT_HTML("text/html"),
  TEXT_MARKDOWN("text/markdown"),
  TEXT_LATEX("text/latex"),
  IMAGE_PNG("image/png"),
  IMAGE_JPG("image/jpeg"),
  IMAGE_SVG("image/svg+xml"),
  GIF("image/gif"),
  APPLICATION_JSON("application/json"),
  APPLICATION_JAVASCRIPT("application/javascript"),
  WIDGET_VIEW("application/vnd.jupyter.widget-view+json"),
  EMPTY("");

  companion object {
    fun fromMimeType(mimeType: String): MimeType? = entries.firstOrNull { it.mimeType == mimeType }
  }
}
