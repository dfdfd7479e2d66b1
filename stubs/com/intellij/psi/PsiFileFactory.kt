// Stand-in for the IDE's factory of PSI files made from text.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile
import host.PlainPsiFile

open class PsiFileFactory(private val project: Project) {
  /**
   * Languages not listed give a plain-text file here, while the IDE parses with the language's own
   * parser.
   */
  fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile = when (language.id) {
    "XML", "HTML", "XHTML" -> XmlFile(project, name, DocumentImpl(text), null)
    "CSS" -> com.intellij.psi.css.CssFile(project, name, DocumentImpl(text), null)
    "JSON" -> com.intellij.json.psi.JsonFile(project, name, DocumentImpl(text), null)
    "yaml" -> org.jetbrains.yaml.psi.YAMLFile(project, name, DocumentImpl(text), null)
    "RBS" -> com.intellij.lang.ruby.rbs.psi.RbsPsiFile(project, name, DocumentImpl(text), null)
    "ObjectiveC" -> com.jetbrains.cidr.lang.psi.OCFileImpl(project, name, DocumentImpl(text), null)
    else -> PlainPsiFile(project, name, DocumentImpl(text), null)
  }

  /** A file of the language of [fileType] (plain text for others) made from [text]. */
  fun createFileFromText(name: String, fileType: com.intellij.openapi.fileTypes.FileType, text: CharSequence): PsiFile =
    createFileFromText(name, (fileType as? com.intellij.openapi.fileTypes.LanguageFileType)?.language ?: com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE, text)

  /** A file of [language] made from [text], for [originalFile] when it copies a file's text. */
  fun createFileFromText(name: String, language: Language, text: CharSequence, eventSystemEnabled: Boolean, markAsCopy: Boolean,
                         noSizeLimit: Boolean, originalFile: com.intellij.openapi.vfs.VirtualFile?): PsiFile =
    createFileFromText(name, language, text)

  companion object {
    /** The file that a copy made from text stands for. */
    @JvmField val ORIGINAL_FILE: com.intellij.openapi.util.Key<PsiFile> = com.intellij.openapi.util.Key("ORIGINAL_FILE")

    @JvmStatic fun getInstance(project: Project): PsiFileFactory = com.intellij.psi.impl.PsiFileFactoryImpl(project)
  }
}
