/*
 * Property reference bound to one State object that reads and writes its multiLineAllowed flag
 * through boundReceiver; set casts its argument to Boolean, so a non-Boolean value throws
 * ClassCastException.
 */
package com.intellij.ml.inline.completion.impl.configuration

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class MultiLineAllowedReference(receiver: MLCompletionSettings.State?) :
  MutablePropertyReference0Impl(receiver, MLCompletionSettings.State::class.java, "multiLineAllowed", "getMultiLineAllowed()Z", 0) {

  override fun get(): Any {
    return (this.boundReceiver as MLCompletionSettings.State).multiLineAllowed
  }

  override fun set(value: Any?) {
    (this.boundReceiver as MLCompletionSettings.State).multiLineAllowed = value as Boolean
  }
}
