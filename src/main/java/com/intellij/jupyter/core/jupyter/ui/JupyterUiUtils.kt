package com.intellij.jupyter.core.jupyter.ui

/** An error as the user reads it: its message, else its kind; a cause with a message is added. */
fun toPresentableText(throwable: Throwable): String {
  val text = throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName
  val cause = throwable.cause?.message?.takeIf { it.isNotBlank() && it != text }
  return if (cause != null) "$text\n$cause" else text
}
