// Stand-in for the IDE's UI data providers: a component puts its data for actions into a sink.
package com.intellij.openapi.actionSystem

fun interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)
}

/** Data that a component gives to actions, by key. */
class DataSink {
  val data: MutableMap<String, Any?> = mutableMapOf()
  operator fun <T : Any> set(key: DataKey<T>, value: T?) { data[key.name] = value }
  fun <T : Any> setNull(key: DataKey<T>) { data[key.name] = null }
}
