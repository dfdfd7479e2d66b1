package com.intellij.jupyter.core.jupyter.nbformat

/** The mime types of notebook outputs that the IDE shows. */
enum class MimeType(val mimeType: String) {
  /**
   * Each entry matches an output's mime type exactly; there is no prefix matching here, so an
   * entry like VND_PATTERN matches only its literal string.
   */
  TEXT_PLAIN("text/plain"),
  TEXT_HTML("text/html"),
  TEXT_MARKDOWN("text/markdown"),
  LATEX("text/latex"),
  IMAGE_PNG("image/png"),
  IMAGE_JPG("image/jpeg"),
  IMAGE_SVG("image/svg+xml"),
  GIF("image/gif"),
  APPLICATION_JSON("application/json"),
  APPLICATION_JAVASCRIPT("application/javascript"),
  WIDGET_VIEW("application/vnd.jupyter.widget-view+json"),
  GEO_JSON("application/geo+json"),
  VDOM_PATTERN("application/vdom.v1+json"),
  VND_PATTERN("application/vnd."),
  DEBUG("application/vnd.jupyter.debug"),
  UNKNOWN("*"),
  EMPTY("");

  companion object {
    /**
     * Exact, case-sensitive match. The literals "*" and "" map to UNKNOWN and EMPTY, and any other
     * unlisted type gives null.
     */
    fun fromMimeType(mimeType: String): MimeType? = entries.firstOrNull { it.mimeType == mimeType }

    /** The richest mime type of an output that the IDE shows, a widget view left out; in the order of [entries] after text. */
    fun getFirstAcceptableMimeTypeNotWidget(mimeTypes: List<String>): MimeType? {
      // UNKNOWN and EMPTY are dropped because no viewer belongs to them; they also have no place
      // in the rank list.
      val known = mimeTypes.mapNotNull { fromMimeType(it) }.filter { it != WIDGET_VIEW && it != EMPTY && it != UNKNOWN }
      // Plain text ranks last, so it wins only when nothing richer is present. For example,
      // ["text/plain", "image/png", "text/html"] gives TEXT_HTML (rank 1 beats 3). Only when
      // nothing known is left do vnd types count: a lone widget view still comes back as
      // VND_PATTERN through its "application/vnd." prefix.
      return known.minByOrNull { if (it == TEXT_PLAIN) Int.MAX_VALUE else rank(it) }
             ?: if (mimeTypes.any { it.startsWith(VND_PATTERN.mimeType) }) VND_PATTERN else null
    }

    /**
     * The position in this list is the preference, with lower meaning richer; reordering it
     * changes which output is shown.
     */
    private fun rank(type: MimeType): Int = listOf(WIDGET_VIEW, TEXT_HTML, IMAGE_SVG, IMAGE_PNG, IMAGE_JPG, GIF, TEXT_MARKDOWN, LATEX,
                                                  APPLICATION_JSON, APPLICATION_JAVASCRIPT, GEO_JSON, VDOM_PATTERN, DEBUG).indexOf(type)
  }
}
