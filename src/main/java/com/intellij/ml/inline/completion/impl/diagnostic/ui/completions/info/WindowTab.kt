/*
 * Sealed contract for diagnostics window tabs: a disposable Swing component.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.info

import com.intellij.openapi.Disposable
import javax.swing.JComponent

internal sealed interface WindowTab : Disposable {
  val component: JComponent
}
