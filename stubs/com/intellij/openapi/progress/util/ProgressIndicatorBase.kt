// Stand-in for the IDE's progress indicators that pass their text and fraction on to delegates.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbstractProgressIndicatorExBase : ProgressIndicator {
  private val delegates = CopyOnWriteArrayList<ProgressIndicator>()
  private var myText: String? = null
  private var myText2: String? = null
  private var myFraction = 0.0
  private var myIndeterminate = true
  @Volatile private var myCanceled = false

  fun addStateDelegate(delegate: ProgressIndicator) { delegates += delegate }

  override fun getText(): String? = myText
  override fun setText(text: String?) { myText = text; delegates.forEach { it.text = text } }
  override fun getText2(): String? = myText2
  /**
   * Text2, indeterminate and cancel reach no delegate here, unlike the IDE, which passes them to
   * state delegates too.
   */
  override fun setText2(text: String?) { myText2 = text }
  override fun getFraction(): Double = myFraction
  override fun setFraction(fraction: Double) { myFraction = fraction; delegates.forEach { it.fraction = fraction } }
  override fun isIndeterminate(): Boolean = myIndeterminate
  override fun setIndeterminate(indeterminate: Boolean) { myIndeterminate = indeterminate }
  override fun isCanceled(): Boolean = myCanceled
  override fun cancel() { myCanceled = true }
}

open class ProgressIndicatorBase : AbstractProgressIndicatorExBase()
