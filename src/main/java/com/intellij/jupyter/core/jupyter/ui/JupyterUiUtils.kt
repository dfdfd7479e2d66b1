package com.intellij.jupyter.core.jupyter.ui

/** An error as the user reads it: its message, else its kind; a cause with a message is added. */
fun toPresentableText(throwable: Throwable): String {
  // A blank message counts as none, so a message of "  " gives the class's simple name, such as
  // "IOException".
  val text = throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName
  // A cause is shown only when it has a message that differs from the text: "Read failed" with
  // cause "timeout" gives "Read failed\ntimeout".
  val cause = throwable.cause?.message?.takeIf { it.isNotBlank() && it != text }
  return if (cause != null) "$text\n$cause" else text
}

enum class BalloonStyle { INFO, WARNING, ERROR }

/** Shows a message next to the component; without a screen it is printed. */
fun javax.swing.JComponent.showBalloon(text: String, style: BalloonStyle) = println("[balloon ${style.name.lowercase()}] $text")

/** Calls [listener] when the component is added to or removed from a parent. */
fun java.awt.Component.onComponentHierarchyChanged(listener: (java.awt.event.HierarchyEvent) -> Unit) =
  addHierarchyListener { if (it.changeFlags and java.awt.event.HierarchyEvent.PARENT_CHANGED.toLong() != 0L) listener(it) }
