package com.intellij.ml.inline.completion.impl.lock

import com.intellij.openapi.editor.Editor

/**
 * Runs [action] in a read action while the ML completion session of [editor] is valid; see [MLCompletionReadLock].
 */
suspend fun <T> completionPipelineReadAction(editor: Editor, action: () -> T): T = MLCompletionReadLock.withLock(editor, action)
