package com.intellij.jupyter.core.editor.markdown

/** Renders the markdown cells of a notebook editor's cell views (as their text here). */
class MarkdownNotebookPostprocessor
