package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.github.benmanes.caffeine.cache.Cache
import com.intellij.ml.inline.completion.impl.cache.Caching
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl

/**
 * Shared cache of places keyed by string. It takes the arguments 8 and 60 * 24 as given.
 */
internal val cache: Cache<String, IdeDocumentHistoryImpl.PlaceInfo> = Caching.default(8, 60 * 24)

private const val MAX_FILES = 12
private const val EOL = "\n"
