/*
 * Shared fixtures for the ML completion tests. They provide a language kit with fixed settings, a
 * request type bound to it, an editor over a temporary file in a freshly opened project, a
 * direct-call request at that editor's caret, and a way to register extension implementations with
 * the test host. Tests usually build an editor first and pass it to testRequest or to the code
 * under test. registerExtension has to run before the code that reads the extension point.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageSettings
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.MidLineInvocationPolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import host.openProject
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files

/** A language kit with the defaults of the engine and plain settings. */
object TestKit : MLCompletionLanguageKitBase() {
  override val languageSettings = object : MLCompletionLanguageSettings {
    override val multilinePolicy = MultilinePolicyType.SUITABLE
    override val muteFilters = false
    override val midLineInvocationPolicy = MidLineInvocationPolicy.STRICT
    override val minLengthForNotValuableFilter = 2
    override val filterModelState = FilterModelState.Silent
  }
  override val multilineSupporter = object : MLCompletionMultilineSupporter {
    // Every position counts as suitable for multi-line suggestions, whatever the element.
    override fun isMultilineSuitable(element: PsiElement, document: Document, offset: Int) = true
  }
  /**
   * No string literal handling.
   */
  override val stringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY
}

/**
 * Whatever parameters it is built from, the request reports TestKit as its language kit.
 */
class TestRequest(parameters: MLCompletionParameters) : MLCompletionRequest(parameters) {
  override val languageKit: MLCompletionLanguageKit get() = TestKit
}

/** An editor of [text] in a new project, caret at `<caret>` (or the end). */
fun testEditor(text: String, name: String = "a.py"): Editor {
  // Each call gets its own directory and so its own project.
  val dir = Files.createTempDirectory("mlc").toFile()
  // For "x = <caret>\n" the caret goes to 4. Without a marker it goes to the end of the text.
  val offset = text.indexOf("<caret>").takeIf { it >= 0 } ?: text.length
  File(dir, name).writeText(text.replace("<caret>", ""))
  // Blocks until the project is open, so the file below can be found in it.
  val project: Project = runBlocking { openProject(dir) }
  val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, name))!!
  // The last argument false makes the editor editable rather than a viewer.
  val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file)!!, project, file, false)
  editor.caretModel.moveToOffset(offset)
  return editor
}

/** A request of a direct call at the caret of [editor]. */
fun testRequest(editor: Editor): TestRequest {
  // toRequest can give null. The `!!` makes the test fail at once in that case.
  val inline = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!
  // The language is always Python, whatever file name the editor was built with.
  return TestRequest(MLCompletionParameters.buildFrom(inline, TestKit, Language.findLanguageByID("Python")!!))
}

/** Registers [implementation] under the extension point [epName], as a plugin.xml of the host would. */
fun registerExtension(epName: String, implementation: Class<*>) {
  // The host is loaded first, so its registrations are complete before the duplicate check.
  host.Host.load()
  // A pair of point name and implementation that is already registered is left alone, so repeated
  // calls across tests add nothing.
  if (host.Host.registrations.any { it.name == epName && it["implementation"] == implementation.name }) return
  // The element is named by the last segment, for example cacheController for
  // com.intellij.ml.inline.completion.cacheController.
  val element = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(epName.substringAfterLast('.'))
  // The point name is split at its last dot into a namespace and a short name, with the
  // implementation class name as the only attribute.
  host.Host.registrations += host.Registration(epName.substringBeforeLast('.'), epName.substringAfterLast('.'), mapOf("implementation" to implementation.name), element)
  // Reflection removes the cache entries keyed by this point, so earlier lookups of the point are
  // not reused after the new registration.
  com.intellij.openapi.extensions.Extensions::class.java.getDeclaredField("cache").apply { isAccessible = true }
    .let { (it.get(com.intellij.openapi.extensions.Extensions) as MutableMap<*, *>).keys.removeIf { key -> (key as Pair<*, *>).first == epName } }
}
