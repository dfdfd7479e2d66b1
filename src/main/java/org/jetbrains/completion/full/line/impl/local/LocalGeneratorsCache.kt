package org.jetbrains.completion.full.line.impl.local

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.diagnostic.Logger

/**
 * Logs under the companion's class name, so output is attributed to LocalGeneratorsCache.
 */
private val LOG = MLCompletionLogger(Logger.getInstance(LocalGeneratorsCache.Companion::class.java), MLCompletionLogger.FeatureType.Completion)
