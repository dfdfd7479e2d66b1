/*
 * Models what the enclosure lexers emit: a Special token, or an EnclosureLexeme split into
 * brackets, string markers and string templates, each with Open and Close forms. The sealed Open
 * and Close interfaces cut across those kinds, so pairing code can treat any opener or closer
 * alike through text and offset. StringRelated groups the string kinds. Single-char forms derive
 * text from sym, while multi-char forms store it.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

/**
 * A piece of a lexed proposal or editor text that the enclosure logic cares about; [offset] is relative to the lexed text.
 */
sealed class MLCompletionLexeme {
  abstract val text: String
  abstract val offset: Int

  /** A token that looks like an operator or other special sign. */
  data class Special(override val text: String, override val offset: Int) : MLCompletionLexeme()
}

/**
 * An opening or closing bracket, string marker or string template.
 */
sealed class EnclosureLexeme : MLCompletionLexeme() {
  /**
   * Implemented by each opener class below: bracket, single-char and multi-char marker, and
   * template.
   */
  sealed interface Open {
    val text: String
    val offset: Int
  }

  /**
   * Implemented by each closer class below, which is where text and offset come from.
   */
  sealed interface Close {
    val text: String
    val offset: Int
  }

  sealed class Bracket : EnclosureLexeme() {
    data class Open(val sym: Char, override val offset: Int) : Bracket(), EnclosureLexeme.Open {
      override val text: String get() = sym.toString()
    }

    data class Close(val sym: Char, override val offset: Int) : Bracket(), EnclosureLexeme.Close {
      override val text: String get() = sym.toString()
    }
  }

  /**
   * StringTemplate.Open is StringRelated.Open but not StringMarker.Open, so it carries no
   * fullMarker.
   */
  sealed interface StringRelated {
    sealed interface Open : StringRelated
  }

  sealed class StringMarker : EnclosureLexeme(), StringRelated {
    sealed interface Open : StringRelated.Open {
      val fullMarker: String
    }

    /**
     * A bare marker with no members; closers get text and offset through EnclosureLexeme.Close.
     */
    sealed interface Close

    sealed class SingleChar : StringMarker() {
      /**
       * fullMarker defaults to sym as a one-char string, e.g. Open('"', 4) has text and fullMarker
       * both equal to the quote.
       */
      data class Open(val sym: Char, override val offset: Int, override val fullMarker: String = sym.toString())
        : SingleChar(), StringMarker.Open, EnclosureLexeme.Open {
        override val text: String get() = sym.toString()
      }

      data class Close(val sym: Char, override val offset: Int) : SingleChar(), StringMarker.Close, EnclosureLexeme.Close {
        override val text: String get() = sym.toString()
      }
    }

    sealed class MultiChar : StringMarker() {
      /**
       * text holds the whole marker, and fullMarker defaults to it.
       */
      data class Open(override val text: String, override val offset: Int, override val fullMarker: String = text)
        : MultiChar(), StringMarker.Open, EnclosureLexeme.Open

      data class Close(override val text: String, override val offset: Int) : MultiChar(), StringMarker.Close, EnclosureLexeme.Close
    }
  }

  sealed class StringTemplate : EnclosureLexeme(), StringRelated {
    data class Open(val sym: Char, override val offset: Int, val fullTemplate: String = sym.toString())
      : StringTemplate(), StringRelated.Open, EnclosureLexeme.Open {
      override val text: String get() = sym.toString()
    }

    data class Close(val sym: Char, override val offset: Int) : StringTemplate(), EnclosureLexeme.Close {
      override val text: String get() = sym.toString()
    }
  }
}
