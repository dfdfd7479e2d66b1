/*
 * Reports whether soft wrapping is enabled in the given editor.
 */
package com.intellij.ml.inline.completion.impl.inline

import com.intellij.openapi.editor.Editor

suspend fun isSoftWrappingEnabled(editor: Editor): Boolean {
  return editor.softWrapModel.isSoftWrappingEnabled
}
