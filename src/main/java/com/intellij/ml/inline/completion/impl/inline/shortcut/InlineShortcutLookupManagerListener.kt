/*
 * Refreshes the shortcut-hint inlays when the completion lookup opens or closes, so hints react to
 * lookup collisions. It acts only in the LookupItemWhenCollision UX mode. Closing a lookup
 * repaints at once using the old lookup's editor. Opening one attaches a listener that repaints on
 * the first current-item change. The repaint is deferred with invokeLater and updates only hint
 * inlays after the line end on the caret's line.
 */
package com.intellij.ml.inline.completion.impl.inline.shortcut

import com.intellij.codeInsight.inline.completion.shortcut.InlineCompletionShortcutHintRendererBase
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.application

internal class InlineShortcutLookupManagerListener : LookupManagerListener {
  // Repaints only once, on the first current item change.
  private class Listener(private val repaint: () -> Unit) : LookupListener {
    /**
     * Each lookup gets its own Listener, so this flag limits repaints per lookup, not globally.
     */
    private var isRepainted = false

    override fun currentItemChanged(event: LookupEvent) {
      if (isRepainted) return
      isRepainted = true
      repaint()
    }
  }
  
  private fun repaintInlays(editor: Editor) {
    // Non-EditorImpl editors are skipped without any repaint.
    if (editor !is EditorImpl) {
      return
    }
    // Caret position and inlays are read later, when the queued task runs, not at call time.
    application.invokeLater {
      editor.caretModel.logicalPosition.line.let { line ->
        editor.inlayModel.getAfterLineEndElementsForLogicalLine(line).forEach { inlay ->
          if (inlay.renderer is InlineCompletionShortcutHintRendererBase) {
            inlay.update()
          }
        }
      }
    }
  }
  
  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    when (MLCompletionSettings.getInstance().uxMode()) {
      MLCompletionUxMode.Independent -> {}
      MLCompletionUxMode.LookupItemWhenCollision -> {
        if (newLookup == null) {
          // The editor is read inside a read action, and a missing old lookup means nothing is
          // repainted.
          val editor = runReadAction { oldLookup?.editor }
          if (editor != null) {
            repaintInlays(editor)
          }
        } else {
          val editor = runReadAction { newLookup.editor }
          newLookup.addLookupListener(Listener {
            repaintInlays(editor)
          })
        }
      }
    }
  }
}
