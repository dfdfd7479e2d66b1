// Stand-in for the IDE's injected-editor helpers: without injections an editor is its own top-level editor.
package com.intellij.psi.impl.source.tree.injected

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

object InjectedLanguageUtil {
  @JvmStatic fun getInjectedEditorForInjectedFile(hostEditor: Editor, injectedFile: PsiFile?): Editor = hostEditor
}

object InjectedLanguageEditorUtil {
  @JvmStatic fun getTopLevelEditor(editor: Editor): Editor = editor
}
