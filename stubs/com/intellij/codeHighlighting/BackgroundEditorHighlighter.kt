// Stand-in for the IDE's background highlighter of a file editor.
package com.intellij.codeHighlighting

interface BackgroundEditorHighlighter
