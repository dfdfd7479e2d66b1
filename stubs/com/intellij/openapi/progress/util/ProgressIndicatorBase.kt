// Stand-in for the IDE's progress indicators that pass their text and fraction on to delegates.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbstractProgressIndicatorExBase : ProgressIndicator() {
  private val delegates = CopyOnWriteArrayList<ProgressIndicator>()

  fun addStateDelegate(delegate: ProgressIndicator) { delegates += delegate }

  override var text: String? = null
    set(value) { field = value; delegates.forEach { it.text = value } }

  override var fraction: Double = 0.0
    set(value) { field = value; delegates.forEach { it.fraction = value } }
}

open class ProgressIndicatorBase : AbstractProgressIndicatorExBase()
