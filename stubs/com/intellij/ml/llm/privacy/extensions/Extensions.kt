// Stand-in for the AI core plug-in's privacy layer: privacy-safe views of files and documents.
package com.intellij.ml.llm.privacy.extensions

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.ml.llm.privacy.fileContentReaders.ContentsRedactor
import com.intellij.ml.llm.privacy.isAiIgnoreBlocked
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** What the user may always share: the names of a file, or values that a wrapper promises are safe. */
open class ExternalPrivacyWrapper() {
  private var file: VirtualFile? = null

  constructor(file: VirtualFile) : this() { this.file = file }

  val path: PSString get() = PrivacySafe(file!!.path)
  val name: PSString get() = PrivacySafe(file!!.name)

  protected fun promisedSafety(value: String): PSString = PrivacySafe(value)
}

fun VirtualFile.getPrivacySafe(): ExternalPrivacyWrapper = ExternalPrivacyWrapper(this)

/** The contents of a file of [project]: redacted when the project's .aiignore excludes it. */
class PrivacySafeFile(private val file: VirtualFile, private val project: Project) {
  fun readText(): PSString = PrivacySafe(
    if (project.isAiIgnoreBlocked(file)) ContentsRedactor.PRIVACY_MESSAGE.unwrap()
    else FileDocumentManager.getInstance().getCachedDocument(file)?.text ?: file.readText()
  )
}

fun VirtualFile.privacySafe(project: Project): PrivacySafeFile = PrivacySafeFile(this, project)

/** The text of a document of [project]: redacted when its file is excluded by .aiignore. */
class PrivacySafeDocument(private val document: Document, private val project: Project) {
  private val blocked: Boolean
    get() = FileDocumentManager.getInstance().getFile(document)?.let { project.isAiIgnoreBlocked(it) } ?: false

  val text: PSString get() = getText(TextRange(0, document.textLength))

  fun getText(range: TextRange): PSString =
    PrivacySafe(if (blocked) ContentsRedactor.PRIVACY_MESSAGE.unwrap() else document.getText(range))
}

fun Document.privacySafe(project: Project): PrivacySafeDocument = PrivacySafeDocument(this, project)
