// Stand-in for the IDE's language injection: this host injects no languages, so no injected documents exist.
package com.intellij.lang.injection

import com.intellij.injected.editor.DocumentWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class InjectedLanguageManager private constructor() {
  fun getCachedInjectedDocumentsInRange(hostPsiFile: PsiFile, range: TextRange): List<DocumentWindow> = emptyList()

  companion object {
    private val instance = InjectedLanguageManager()
    @JvmStatic fun getInstance(project: Project): InjectedLanguageManager = instance
  }
}
