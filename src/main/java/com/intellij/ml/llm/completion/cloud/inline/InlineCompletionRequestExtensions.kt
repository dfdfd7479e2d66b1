/*
 * Gives the request file's extension, or null when there is no virtual file or extension.
 */
package com.intellij.ml.llm.completion.cloud.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.util.concurrency.annotations.RequiresReadLockAbsence

@RequiresReadLockAbsence
fun InlineCompletionRequest.getFileExtension(): String? = file.virtualFile?.extension
