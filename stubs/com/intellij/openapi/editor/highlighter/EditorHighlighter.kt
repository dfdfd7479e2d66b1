// Stand-in for the IDE's editor highlighters.
package com.intellij.openapi.editor.highlighter

interface EditorHighlighter
