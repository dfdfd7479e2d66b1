package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.lang.Language
import org.jetbrains.annotations.ApiStatus

/**
 * The language at the caret differs from the file's language, e.g. in an injected fragment.
 */
@ApiStatus.Internal
data class CaretCustomLanguage(val language: Language) : SessionMessagePayload()
