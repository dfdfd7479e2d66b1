// Stand-in for the IDE's factory of PSI files made from text.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile
import host.PlainPsiFile

class PsiFileFactory private constructor(private val project: Project) {
  fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile =
    if (language.id == "XML") XmlFile(project, name, DocumentImpl(text), null) else PlainPsiFile(project, name, DocumentImpl(text), null)

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiFileFactory = PsiFileFactory(project)
  }
}
