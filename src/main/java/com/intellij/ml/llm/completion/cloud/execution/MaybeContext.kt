/*
 * Tells a collected context apart from one whose collection never triggered.
 */
package com.intellij.ml.llm.completion.cloud.execution

sealed interface MaybeContext<out C> {

  class NotTriggered<C> : MaybeContext<C>

  class Collected<out C>(val context: C) : MaybeContext<C>
}
