// Stand-in for the IDE's soft wrap painters: what an editor draws where a line is soft-wrapped.
package com.intellij.openapi.editor.impl.softwrap

interface SoftWrapPainter

/** Draws nothing at soft wraps. */
class EmptySoftWrapPainter private constructor() : SoftWrapPainter {
  companion object {
    @JvmField val INSTANCE: EmptySoftWrapPainter = EmptySoftWrapPainter()
  }
}
