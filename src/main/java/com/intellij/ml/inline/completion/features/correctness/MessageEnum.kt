package com.intellij.ml.inline.completion.features.correctness

import java.util.concurrent.ConcurrentHashMap

/**
 * An enum entry that stands for a family of (localized) messages, so that a message can be logged
 * as a stable name. [regexPattern] is the message with each argument replaced by a pattern; null
 * marks the fallback entry.
 */
interface MessageEnum {
  val regexPattern: String?

  val regex: Regex?

  /**
   * Turns the entry's pattern into the one a whole message is matched against.
   */
  fun prepareValue(value: String): String = value
}

object MessageEnumHelper {
  /**
   * Each entry's pattern is compiled once and shared by all threads.
   */
  private val prepared = ConcurrentHashMap<MessageEnum, Regex>()

  /**
   * The first entry, in declaration order, whose prepared pattern matches the whole [message];
   * [default] when none does.
   */
  inline fun <reified T> fromMessage(message: String, default: T): T where T : Enum<T>, T : MessageEnum =
    enumValues<T>().firstOrNull { matches(it, message) } ?: default

  fun matches(entry: MessageEnum, message: String): Boolean {
    val regex = entry.regex ?: return false
    // An entry without a regex, the fallback, never matches, so fromMessage gives the default
    // instead of it.
    return prepared.getOrPut(entry) { Regex(entry.prepareValue(regex.pattern)) }.matches(message)
  }
}
