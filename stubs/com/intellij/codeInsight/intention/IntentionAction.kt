// Stand-in for the IDE's intention actions (quick fixes offered on a problem).
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  fun getText(): String
  fun getFamilyName(): String = getText()
  /**
   * Defaults to true here; in the IDE's interface it is abstract.
   */
  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
}
