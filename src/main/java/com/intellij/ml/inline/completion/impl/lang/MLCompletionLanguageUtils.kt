/*
 * Works out which language and editor an inline completion request should use, looking inside an
 * injected fragment at the request's end offset only for files whose type's default extension is
 * ipynb. getMostAccurateLanguage tries a custom editor resolver first, then the PSI language at
 * the end offset, then the language of the injected file found there. It stores the answer on the
 * request under a user-data key, so later calls for the same request return it without resolving
 * again. getInjectedEditorOrEditor shares the same injected-file lookup to pick an editor.
 */
package com.intellij.ml.inline.completion.impl.lang

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.lang.Language
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ProperTextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.psi.util.PsiUtilCore
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object MLCompletionLanguageUtils {

    /**
     * Per-request cache slot; once it is filled, getMostAccurateLanguage returns the stored value
     * straight away.
     */
    private val LANGUAGE_KEY = Key.create<Language>("ml.inline.completion.request.injected.language")

    @JvmStatic
    fun getMostAccurateLanguage(request: InlineCompletionRequest): Language {
        val injectedFileEditor = request.getUserData(LANGUAGE_KEY)
        if (injectedFileEditor != null) {
            return injectedFileEditor
        }
        // A language from the custom editor resolver wins outright; the PSI lookup runs only when
        // it returns null.
        var result = MLCompletionEditorLanguageResolver.resolveCustomLanguageOrNull(request.editor)
        if (result == null) {
            result = runReadAction { PsiUtilCore.getLanguageAtOffset(request.file, request.endOffset) }
            // Matching the host file's language means the offset showed nothing more specific, so
            // the injected fragment is checked next; for files that are not ipynb,
            // getInjectedFileAt returns the host file and the result stays the same.
            if (result == request.file.language) {
                result = getInjectedFileAt(request).language
            }
        }
        request.putUserData(LANGUAGE_KEY, result)
        return result
    }

    @JvmStatic
    fun getInjectedEditorOrEditor(request: InlineCompletionRequest): Editor {
        val editor = request.editor
        // Reuses the injected-file lookup, so the editor and the language come from the same
        // fragment.
        return InjectedLanguageUtil.getInjectedEditorForInjectedFile(editor, getInjectedFileAt(request))
    }

    @JvmStatic
    private fun getInjectedFileAt(request: InlineCompletionRequest): PsiFile {
        if (!shouldInjectedLanguageBeChecked(request.file)) {
            return request.file
        }
        val originalFile = request.file
        val project = originalFile.project
        val offset = request.endOffset
        // Only injected documents already cached for the empty range at the offset are searched;
        // no new injections are built here.
        val injectedDocuments = InjectedLanguageManager.getInstance(project).getCachedInjectedDocumentsInRange(originalFile, ProperTextRange.create(offset, offset))
        for (injectedDocument in injectedDocuments) {
            // The first valid document that covers the offset and has a PSI file wins; the others
            // are skipped, and the host file is the fallback.
            if (injectedDocument.isValid && injectedDocument.containsRange(offset, offset)) {
                val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(injectedDocument)
                if (psiFile != null) {
                    return psiFile
                }
            }
        }
        return originalFile
    }

    private fun shouldInjectedLanguageBeChecked(file: PsiFile): Boolean {
        val fileType = file.fileType
        return fileType.defaultExtension == "ipynb"
    }
}
