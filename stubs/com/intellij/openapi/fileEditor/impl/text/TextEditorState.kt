// Stand-in for the IDE's saved state of a text editor (caret and scroll position).
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.fileEditor.FileEditorState

class TextEditorState : FileEditorState {
  var caretOffset: Int = 0
}
