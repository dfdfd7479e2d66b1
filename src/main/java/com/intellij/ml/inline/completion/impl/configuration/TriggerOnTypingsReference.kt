/*
 * Mutable property reference bound to a State instance that exposes its triggerOnTypings flag; get
 * and set cast boundReceiver to State, so a null or foreign receiver fails with an exception on
 * access.
 */
package com.intellij.ml.inline.completion.impl.configuration

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class TriggerOnTypingsReference(receiver: MLCompletionSettings.State?) :
  MutablePropertyReference0Impl(receiver,
                                com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings.State::class.java,
                                "triggerOnTypings", "getTriggerOnTypings()Z", 0) {

  override fun get(): Any {
    return (boundReceiver as MLCompletionSettings.State).triggerOnTypings
  }

  override fun set(value: Any?) {
    (this.boundReceiver as MLCompletionSettings.State).triggerOnTypings = value as Boolean
  }
}
