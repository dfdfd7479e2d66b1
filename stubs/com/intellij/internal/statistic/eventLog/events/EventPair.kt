// Stand-in for the IDE's statistics event fields: a named field and a value logged for it.
package com.intellij.internal.statistic.eventLog.events

abstract class EventField<T> {
  abstract val name: String

  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

open class EventPair<T>(val field: EventField<T>, val data: T) {
  override fun toString(): String = "${field.name}=$data"
}
