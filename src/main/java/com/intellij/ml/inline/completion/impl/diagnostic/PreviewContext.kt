package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.lang.Language

/**
 * The file's text before and after the caret when the pipeline started, for previews in the diagnostics window.
 */
data class PreviewContext(val prefix: String, val suffix: String, val language: Language)
