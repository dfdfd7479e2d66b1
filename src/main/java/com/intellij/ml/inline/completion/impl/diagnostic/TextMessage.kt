/*
 * Immutable log entry holding message text, its millisecond timestamp and feature type.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class TextMessage(val text: String, val time: Long, val featureType: MLCompletionLogger.FeatureType) : MLCompletionEvent {
}
