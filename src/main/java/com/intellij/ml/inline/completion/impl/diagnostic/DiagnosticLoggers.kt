/*
 * Builds one shared dispatcher for ML completion events, adds helpers that make loggers tagged
 * with a feature type, and lets callers attach listeners tied to a disposable.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.logs.EventsToLogsContainerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.EventDispatcher
import org.jetbrains.annotations.ApiStatus

/**
 * Set up once, on first access; the two built-in listeners get no disposable, so they stay for the
 * dispatcher's lifetime.
 */
internal val dispatcher: EventDispatcher<MLCompletionEventListener> = EventDispatcher.create(MLCompletionEventListener::class.java).apply {
  addListener(IdeaLogListener())
  addListener(EventsToLogsContainerListener())
}

/**
 * The reified receiver type picks the logger category; the NextEdit variant below differs only in
 * its feature tag.
 */
inline fun <reified T : Any> T.thisMLCompletionLogger(): MLCompletionLogger = MLCompletionLogger(
  logger<T>(),
  MLCompletionLogger.FeatureType.Completion
)

inline fun <reified T : Any> T.thisNextEditLogger(): MLCompletionLogger = MLCompletionLogger(
  logger<T>(),
  MLCompletionLogger.FeatureType.NextEdit
)

@ApiStatus.Internal
public fun addMLCompletionEventsListener(listener: MLCompletionEventListener, parentDisposable: Disposable) {
  // The listener is removed when parentDisposable is disposed.
  dispatcher.addListener(listener, parentDisposable)
}
